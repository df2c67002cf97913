/*
 * Checks that a connectivity broadcast reaches the main screen. Ads mode with an hour of rewarded
 * validity lets ExecutorActivity start, and the receiver is registered through Utils. The
 * broadcast must then end in a toast reading done.
 */
package com.mitavio.receivers;

import static android.content.res.Configuration.UI_MODE_TYPE_NORMAL;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.mitavio.helper.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import de.blinkt.openvpn.FreshInstall;
import de.blinkt.openvpn.Storage;
import de.blinkt.openvpn.activities.AuthMonitor;
import de.blinkt.openvpn.activities.ExecutorActivity;

/** A network change reaches the main screen through the receiver the app registers. */
@RunWith(RobolectricTestRunner.class)
public class WifiReceiverTest {

    @Test
    public void theMainScreenHearsOfANetworkChange() throws Exception {
        Application app = FreshInstall.start(UI_MODE_TYPE_NORMAL);
        Storage.getInstance().setAuthMode(AuthMonitor.AUTH_MODE_ADS);
        Storage.getInstance().setRewardedValidity(System.currentTimeMillis() + 3_600_000);
        Utils.registerWifiStateBroadcast(app);
        Robolectric.buildActivity(ExecutorActivity.class).setup();
        // Clears toasts shown while the activity started, so the count below reflects only the
        // broadcast.
        ShadowToast.reset();

        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Waits up to 5 seconds for a first toast; the assertion then reads the latest one.
        FreshInstall.runUntil(() -> ShadowToast.shownToastCount() > 0, 5);
        assertEquals("done", ShadowToast.getTextOfLatestToast());
    }
}
