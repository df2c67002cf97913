/*
 * Checks, for each auth mode stored in Storage, whether Authenticator still grants access and
 * counts the user as premium. A fresh install gets a key, a license expiry and validities set a
 * minute ahead or a minute behind. Each mode is then set in turn and both answers are recorded as
 * y/n characters in mode order.
 */
package com.mitavio.authmonitor;

import static android.content.res.Configuration.UI_MODE_TYPE_NORMAL;
import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.blinkt.openvpn.FreshInstall;
import de.blinkt.openvpn.Storage;
import de.blinkt.openvpn.activities.AuthMonitor;

/** Which stored auth modes still give access, and which of them are paid. */
@RunWith(RobolectricTestRunner.class)
public class AuthenticatorTest {

    @Test
    public void eachModeGivesAccessOnlyWithinItsOwnValidity() throws Exception {
        Application app = FreshInstall.start(UI_MODE_TYPE_NORMAL);
        Storage storage = Storage.getInstance();
        Authenticator authenticator = new Authenticator(storage, app);
        // One minute either side of now keeps every check far from the boundary while the test
        // runs.
        long later = System.currentTimeMillis() + 60_000, earlier = System.currentTimeMillis() - 60_000;
        storage.setKeyAuthenticated(true);
        storage.setKeyValidity(later);
        storage.setRewardedValidity(earlier);
        storage.setLicenseExpiryTime(later);
        storage.setPremiumPromoValidity(earlier);

        int[] modes = {AuthMonitor.AUTH_MODE_INVALID, AuthMonitor.AUTH_MODE_KEY, AuthMonitor.AUTH_MODE_GOOGLE_PLAY_SUBSCRIPTION,
                AuthMonitor.AUTH_MODE_ADS, AuthMonitor.AUTH_MODE_GOOGLE_PLAY_INAPP, AuthMonitor.AUTH_MODE_PROMOTED_COUNTRY,
                AuthMonitor.AUTH_MODE_PREMIUM_PROMOTIONAL};
        StringBuilder access = new StringBuilder(), premium = new StringBuilder();
        for (int mode : modes) {
            storage.setAuthMode(mode);
            access.append(authenticator.checkExistingValidity() ? 'y' : 'n');
            premium.append(authenticator.isPremiumUser() ? 'y' : 'n');
        }
        // Read against the modes array, the y positions are KEY, GOOGLE_PLAY_SUBSCRIPTION and
        // GOOGLE_PLAY_INAPP. ADS and PREMIUM_PROMOTIONAL give n here because their validities were
        // set a minute in the past.
        assertEquals("nyynynn", access.toString());
        assertEquals("nyynynn", premium.toString());

        // Once the rewarded validity is a minute ahead, ads mode gives access but still does not
        // make the user premium.
        storage.setRewardedValidity(later);
        storage.setAuthMode(AuthMonitor.AUTH_MODE_ADS);
        assertEquals("access without being paid", "true false",
                authenticator.checkExistingValidity() + " " + authenticator.isPremiumUser());
    }
}
