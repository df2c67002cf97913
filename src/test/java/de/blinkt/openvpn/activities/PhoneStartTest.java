/*
 * Robolectric tests of the phone start path. Each launching test first prepares a fresh install in
 * normal UI mode with FreshInstall.start, sometimes with a remote config bucket, and may write
 * Storage values before LaunchActivity runs. The activities started are then followed as Intents
 * from FreshInstall.nextActivity. The landing tests build LandingActivity from the Intent received
 * and poll with FreshInstall.runUntil until a WebView appears in its layout, then check the URL it
 * loaded. WebView is shadowed by PageLoadingWebView for the whole class, or by FailingLoadWebView
 * in the one test that asks for it.
 */
package de.blinkt.openvpn.activities;

import static android.content.res.Configuration.UI_MODE_TYPE_NORMAL;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.koduvally.app23.PageLoadingWebView;
import com.mitavio.widget.MitavioLoader;
import com.mitavio.landing.LandingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDialog;

import de.blinkt.openvpn.FreshInstall;
import de.blinkt.openvpn.R;
import de.blinkt.openvpn.Storage;

import java.lang.reflect.Proxy;

/** The phone start, from the loading screen through remote config to the landing page. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageLoadingWebView.class)
public class PhoneStartTest {

    /**
     * Sets up LaunchActivity and hands back the Intent of the next activity it starts, as
     * FreshInstall.nextActivity reports it with the limit 30, so a test can build that screen
     * itself.
     */
    private static Intent launch() throws InterruptedException {
        Robolectric.buildActivity(LaunchActivity.class).setup();
        return FreshInstall.nextActivity(30);
    }

    @Test
    public void loadingScreenThenRemoteConfigThenTheLandingPage() throws Exception {
        FreshInstall.start(UI_MODE_TYPE_NORMAL);
        Intent landing = launch();
        assertEquals(LandingActivity.class.getName(), landing.getComponent().getClassName());

        LandingActivity screen = Robolectric.buildActivity(LandingActivity.class, landing).setup().get();
        LinearLayout page = screen.findViewById(R.id.landing_activity_layout);
        // The WebView is added to the layout only later, so the test polls for a child instead of
        // checking at once.
        assertTrue(FreshInstall.runUntil(() -> page.getChildCount() > 0, 20));
        // With no config bucket given to start, the page loaded is the bundled subscribe.html
        // asset.
        assertEquals("file:///android_asset/subscribe.html", ((WebView) page.getChildAt(0)).getUrl());
    }

    /** Pages load as with PageLoadingWebView, but each reports, before it finishes, an error of its icon or of itself. */
    @Implements(WebView.class)
    public static class FailingLoadWebView extends PageLoadingWebView {
        /**
         * Static because Robolectric creates the shadow instances itself. The test sets it before
         * each LandingActivity is built, and every later load reads it.
         */
        static boolean pageFails;
        /**
         * The real WebView behind this shadow, handed to the client callback as the view that
         * failed.
         */
        @RealObject
        WebView view;

        @Implementation
        @Override
        protected void loadUrl(String url) {
            // The page is still loaded normally first, so the error arrives after the load has
            // begun.
            super.loadUrl(url);
            // Script URLs injected into a page report no error. Only real page loads do.
            if (url.startsWith("javascript:")) return;
            // A dynamic proxy stands in for the request: isForMainFrame answers pageFails, and
            // every other method answers null. With false the 404 reads as a sub-resource such as
            // the icon, and with true as the page itself.
            WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class<?>[]{WebResourceRequest.class}, (proxy, method, args) -> method.getName().equals("isForMainFrame") ? pageFails : null);
            // The 404 is passed to the WebViewClient the page installed, as a WebView would report
            // an HTTP error.
            getWebViewClient().onReceivedHttpError(view, request, new WebResourceResponse("text/html", "utf-8", 404, "Not Found", null, null));
        }
    }

    @Test
    @Config(shadows = FailingLoadWebView.class)
    public void theLandingPageShowsWhenItsIconOrTheWholePageFailsToLoad() throws Exception {
        // The bucket gives a default landing URL and, nested as an escaped JSON string under
        // ryn_webview_url_json, a landing URL for kanda_mrugam. These are the two URLs the asserts
        // below expect.
        FreshInstall.start(UI_MODE_TYPE_NORMAL, FreshInstall.bucket("{\"kanda_mrugam\":{\"default_landing_page_url\":\"https://default.example/\","
                + "\"ryn_webview_url_json\":\"{\\\"kanda_mrugam\\\":\\\"https://landing.example/\\\"}\"}}"));
        Intent landing = launch();
        // Stored after launch, before any LandingActivity is built from the same Intent.
        Storage.getInstance().setLandingPageUrl("https://landing.example/");

        // a failed icon leaves the page as it is
        FailingLoadWebView.pageFails = false;
        LinearLayout page = Robolectric.buildActivity(LandingActivity.class, landing).setup().get().findViewById(R.id.landing_activity_layout);
        assertTrue(FreshInstall.runUntil(() -> page.getChildCount() > 0, 20));
        assertEquals("https://landing.example/", ((WebView) page.getChildAt(0)).getUrl());

        // a failed page gives way to the default one, which shows
        FailingLoadWebView.pageFails = true;
        // A second LandingActivity from the same Intent, so only pageFails differs from the first
        // case.
        LinearLayout failed = Robolectric.buildActivity(LandingActivity.class, landing).setup().get().findViewById(R.id.landing_activity_layout);
        assertTrue(FreshInstall.runUntil(() -> failed.getChildCount() > 0, 20));
        assertEquals("https://default.example/", ((WebView) failed.getChildAt(0)).getUrl());
    }

    @Test
    public void aLoaderShownAgainBeforeItIsHiddenIsGoneOnceHidden() {
        // The loader only needs a live Activity, so a plain one is set up.
        MitavioLoader loader = new MitavioLoader(Robolectric.buildActivity(Activity.class).setup().get());
        loader.showLoading("Initializing");
        // Shown a second time while the first dialog still shows. The assert below checks that one
        // hide leaves neither dialog visible.
        loader.showLoading("Retrying, Please Wait..");
        loader.hideLoading();
        // Checks every dialog Robolectric recorded as shown, not just the last one.
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(android.app.Dialog::isShowing));
    }

    @Test
    public void storedValidityGoesStraightOnToTheMainScreen() throws Exception {
        FreshInstall.start(UI_MODE_TYPE_NORMAL);
        Storage.getInstance().setAuthMode(AuthMonitor.AUTH_MODE_ADS);
        // 3_600_000 ms puts the reward validity one hour ahead of now.
        Storage.getInstance().setRewardedValidity(System.currentTimeMillis() + 3_600_000);
        Intent landing = launch();

        Robolectric.buildActivity(LandingActivity.class, landing).setup();
        // The landing screen forwards straight to ExecutorActivity, with the limit 10 for it to do
        // so.
        assertEquals(ExecutorActivity.class.getName(), FreshInstall.nextActivity(10).getComponent().getClassName());
    }

    @Test
    public void aMandatoryVersionAboveTheAppsOpensTheUpdateScreen() throws Exception {
        // The bucket sets kanda_mrugam's kandamrugam_nirbandham to 101009.
        FreshInstall.start(UI_MODE_TYPE_NORMAL,
                FreshInstall.bucket("{\"kanda_mrugam\":{\"kandamrugam_nirbandham\":101009}}"));
        Robolectric.buildActivity(LaunchActivity.class).setup();

        boolean updateScreen = false;
        // Reads started activities one by one until the update screen with MANDATORY_UPDATE true
        // is seen, or nextActivity returns null. Screens started before it are passed over.
        for (Intent next; !updateScreen && (next = FreshInstall.nextActivity(30)) != null; ) {
            updateScreen = next.getComponent().getClassName().equals(InAppUpdateActivity.class.getName())
                    && next.getBooleanExtra(InAppUpdateActivity.MANDATORY_UPDATE, false);
        }
        assertTrue(updateScreen);
    }
}
