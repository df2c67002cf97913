/*
 * Checks that the main screen's two legal links open WebViewActivity with the expected title and
 * URL. setUp resets the process state, builds MainActivity and clears its started activities, so
 * open() receives the intent of the link it clicked. open() builds the web screen from that
 * intent, and lastUrl reads what the shadow WebView last loaded. The privacy link loads the
 * bundled page by default and the remote URL once remote config provides one.
 */
package com.wireguard.android.app.activity;

import static com.wireguard.android.AppTestSupport.rc;
import static com.wireguard.android.AppTestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.webkit.WebView;

import com.wireguard.android.AppTestSupport;
import com.wireguard.android.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.newProcess();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(app).clearNextStartedActivities();
    }

    @Test
    public void termsShowTheBundledPageAndCloseFinishes() throws Exception {
        WebViewActivity terms = open(R.id.terms_conditions);
        assertEquals("Terms & Conditions", text(terms, R.id.web_view_title));
        // The URL is compared in the exact form the screen builds, with four slashes; the asset
        // read below shows that the bundled page exists and does not start with a zero byte or end
        // at once.
        assertEquals("file:////android_asset/terms_and_conditions.html", lastUrl(terms));
        try (InputStream page = app.getAssets().open("terms_and_conditions.html")) {
            assertTrue(page.read() > 0);
        }

        terms.findViewById(R.id.close_web_view).performClick();
        // isFinishing is true after finish(), so the close button ends the screen.
        assertTrue(terms.isFinishing());
    }

    @Test
    public void privacyShowsTheRemotePageWhenConfigured() throws Exception {
        assertEquals("file:////android_asset/privacy_policy.html", lastUrl(open(R.id.privacy_policy)));
        // open() throws if the asset is missing, so this line alone checks the bundled page
        // exists.
        app.getAssets().open("privacy_policy.html").close();

        // The value is set after the first open, so only the screen opened next can pick it up.
        rc("app_privacy_policy", "https://koduvally.example/privacy");
        WebViewActivity privacy = open(R.id.privacy_policy);
        assertEquals("Privacy Policy", text(privacy, R.id.web_view_title));
        assertEquals("https://koduvally.example/privacy", lastUrl(privacy));
    }

    private WebViewActivity open(int link) {
        main.findViewById(link).performClick();
        // Started intents queue in order and setUp cleared them; the first open in a test has
        // already taken its own intent, so this read is always the latest click's.
        Intent intent = shadowOf(app).getNextStartedActivity();
        return Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
    }

    private static String lastUrl(WebViewActivity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.web_view)).getLastLoadedUrl();
    }
}
