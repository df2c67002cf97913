/*
 * Runs the launch screen under Robolectric, with each test resetting the app's process state
 * first. The first test follows the loader into MainActivity and checks that screen's texts. The
 * other two place a remote config value with rc() before building LaunchActivity, so the screen
 * reads it on its first pass. waitForTheFetchsReport then lets the screen's own fetch report back
 * before the test checks what was started. Started activities are read from the application's
 * shadow queue; clearing that queue first makes a later null read mean the launch screen started
 * nothing.
 */
package com.wireguard.android.app.activity;

import static com.wireguard.android.AppTestSupport.rc;
import static com.wireguard.android.AppTestSupport.text;
import static com.wireguard.android.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;

import com.wireguard.android.AppTestSupport;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.wireguard.android.R;
import com.wireguard.android.app.remoteconfig.RCFetcher;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LaunchActivityTest {
    /**
     * The shadow of this application records every activity the screens start, so each test reads
     * started intents from it.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Clears the init flag and the server config and VPN monitor singletons, so no test sees
        // the state an earlier one left behind.
        AppTestSupport.newProcess();
    }

    @Test
    public void loaderLeadsToTheMainScreen() {
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        ProgressBar progress = launch.findViewById(R.id.launchProgress);
        // Waits until the loader has moved its bar and written a loading text, so the screen has
        // visibly started before the hand-off is checked.
        waitFor(() -> progress.getProgress() > 0 && !text(launch, R.id.loading_texView).isEmpty());

        // waitFor idles the main looper in 100 ms steps, so delayed work posted by the launch
        // screen gets to run; peek leaves the intent queued for the read below.
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // MainActivity is built from the intent the launch screen sent, so whatever that intent
        // carries reaches the screen.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        assertEquals("Tap to Connect", text(main, R.id.vpn_text));
        assertEquals(" VER : 20.57.4", text(main, R.id.app_version));
        assertEquals("Terms & Conditions", text(main, R.id.terms_conditions));
        assertEquals("Privacy Policy", text(main, R.id.privacy_policy));
        assertEquals(View.VISIBLE, main.findViewById(R.id.lower_panel_1).getVisibility());
    }

    @Test
    public void aRequiredUpdateKeepsTheAppOnItsDialog() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        rc("app_min_version", 20575);
        // Drops intents queued while MainActivity was set up, so the null read later can only be
        // about launches by this launch screen.
        shadowOf(app).clearNextStartedActivities();

        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        waitForTheFetchsReport();
        // Only one dialog was ever shown, so the fetch's report did not open a second one.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertEquals("A New Update is Available", shadowOf(dialog).getTitle().toString());
        ProgressBar progress = launch.findViewById(R.id.launchProgress);
        // After the bar reaches 100, one real second passes and the looper idles, giving any
        // follow-up timer its chance; the null read then shows that no screen was started while
        // the dialog stands.
        waitFor(() -> progress.getProgress() >= 100);
        Thread.sleep(1000);
        shadowOf(launch.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());

        // The positive button opens the store page for the app's package and closes the dialog.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(launch.getMainLooper()).idle();
        Intent market = shadowOf(app).getNextStartedActivity();
        assertEquals("market://details?id=com.koduvally.app23", market.getDataString());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void aZeroLoaderTimeoutOpensTheMainScreenOnce() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        rc("ad_loader_timeout", 0);
        shadowOf(app).clearNextStartedActivities();

        Robolectric.buildActivity(LaunchActivity.class).setup();
        waitForTheFetchsReport();
        // The first read takes the MainActivity start, and the second read being null shows that
        // no second start followed the fetch's report.
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /** The launch screen's remote config fetch (it fails here) reports back, and the screen goes home again. */
    private static void waitForTheFetchsReport() {
        // LAST_FETCH_STATUS_NO_FETCH_YET is the status before any fetch ends, so any other value
        // means the fetch has reported; the idle then runs whatever that report posted.
        waitFor(() -> RCFetcher.Companion.getRC().getInfo().getLastFetchStatus() != FirebaseRemoteConfig.LAST_FETCH_STATUS_NO_FETCH_YET);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
