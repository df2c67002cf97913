/*
 * Inflates the medium native template into itself when constructed; setStyles then colours its
 * background, and setNativeAd fills the headline, body and call-to-action texts and hands the ad
 * to the NativeAdView inside the layout.
 */
package com.lanbeto.ads.nativetemplates;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.koduvally.app23.R;

/**
 * Shows a native ad in the medium template layout.
 */
public class TemplateView extends FrameLayout {

    public TemplateView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.gnt_medium_template_view, this);
    }

    public void setStyles(NativeTemplateStyle styles) {
        if (styles.getMainBackgroundColor() != null) {
            findViewById(R.id.background).setBackground(styles.getMainBackgroundColor());
        }
    }

    public void setNativeAd(NativeAd nativeAd) {
        // A null ad leaves the views as they were.
        if (nativeAd == null) return;
        ((TextView) findViewById(R.id.primary)).setText(nativeAd.getHeadline());
        ((TextView) findViewById(R.id.body)).setText(nativeAd.getBody());
        ((TextView) findViewById(R.id.cta)).setText(nativeAd.getCallToAction());
        // The media view is registered on the NativeAdView before setNativeAd, which binds the ad
        // to the asset views registered on it at that moment.
        NativeAdView adView = findViewById(R.id.native_ad_view);
        adView.setMediaView(findViewById(R.id.media_view));
        adView.setNativeAd(nativeAd);
    }
}
