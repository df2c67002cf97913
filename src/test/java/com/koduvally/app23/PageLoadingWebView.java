package com.koduvally.app23;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Robolectric's web view loads no page; this one reports each page as loaded, as a device does, so
 * the app's WebViewClient sees the page finish. A javascript: URL runs in the page and, as on a
 * device, leaves the page's URL as it is.
 */
@Implements(WebView.class)
public class PageLoadingWebView extends ShadowWebView {
    @Implementation
    @Override
    protected void loadUrl(String url) {
        if (url.startsWith("javascript:")) return;
        performSuccessfulPageLoadClientCallbacks();
        super.loadUrl(url);
    }
}
