/*
 * Checks licence gating outside the MainScreen fixture, starting from a fresh install. Without
 * validity the landing page never hands off to the main screen, and a key login is refused,
 * leaving the auth mode invalid. The auth monitor keeps a key whose validity lies ahead and
 * revokes one that has lapsed. Background work is awaited by polling FreshInstall.runUntil.
 */
package de.blinkt.openvpn.activities;

import static android.content.res.Configuration.UI_MODE_TYPE_NORMAL;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import com.google.firebase.remoteconfig.RemoteConfig;
import com.koduvally.app23.PageLoadingWebView;
import com.mitavio.landing.LandingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.concurrent.atomic.AtomicBoolean;

import de.blinkt.openvpn.FreshInstall;
import de.blinkt.openvpn.R;
import de.blinkt.openvpn.Storage;

/** The licence checks hold. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageLoadingWebView.class)
public class LicenceChecksTest {

    @Test
    public void withoutValidityTheLandingPageStaysAndTheKeyServerRefuses() throws Exception {
        Application app = FreshInstall.start(UI_MODE_TYPE_NORMAL);
        Robolectric.buildActivity(LandingActivity.class).setup();
        // Drains every activity the landing page started, with a limit of 10 per call, and fails
        // if any of them targets the main screen.
        for (Intent next; (next = FreshInstall.nextActivity(10)) != null; ) {
            assertFalse(ExecutorActivity.class.getName().equals(next.getComponent().getClassName()));
        }

        AtomicBoolean fetched = new AtomicBoolean();
        RemoteConfig.getInstance().fetchConfig(task -> fetched.set(true));
        // Waits for the remote config fetch callback before building the login screen.
        assertTrue(FreshInstall.runUntil(fetched::get, 20));
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class,
                new Intent(app, LoginActivity.class).putExtra("secret_key", "KEY-1234")).setup().get();
        TextView status = login.findViewById(R.id.tv_login_status);
        assertTrue(FreshInstall.runUntil(() -> status.getText().toString().equals("This key is not valid."), 10));
        // A refused key leaves the login screen open.
        assertFalse(login.isFinishing());
        assertEquals(AuthMonitor.AUTH_MODE_INVALID, Storage.getInstance().getAuthMode());
    }

    @Test
    public void theAuthMonitorRevokesAnExpiredKeyAndKeepsAValidOne() throws Exception {
        Application app = FreshInstall.start(UI_MODE_TYPE_NORMAL);
        Storage storage = Storage.getInstance();
        storage.setAuthMode(AuthMonitor.AUTH_MODE_KEY);
        storage.setKeyAuthenticated(true);
        // Validity is set 86,400,000 ms (one day) ahead.
        storage.setKeyValidity(System.currentTimeMillis() + 86_400_000);
        AuthMonitor.startAuthMonitor(app);
        // The condition never holds, so the monitor simply runs for the full limit of 3, after
        // which the mode must still be the key.
        FreshInstall.runUntil(() -> false, 3);
        assertEquals(AuthMonitor.AUTH_MODE_KEY, storage.getAuthMode());

        storage.setKeyValidity(System.currentTimeMillis() - 1);
        AuthMonitor.startAuthMonitor(app);
        // With validity 1 ms in the past, a restarted monitor must switch the mode to invalid
        // within a polling limit of 30.
        assertTrue(FreshInstall.runUntil(() -> storage.getAuthMode() == AuthMonitor.AUTH_MODE_INVALID, 30));
    }
}
