/*
 * Checks that the ad config's version and time-zone switches strip its ad units. Each call feeds
 * AdInitializer a config through a non-primary ConfigSource and waits for MediationManager's
 * instance to be replaced. It then counts the ads in the new instance's pool: the one native unit
 * counts as 1 with no switch and 0 under each switch.
 */
package com.lanbeto.ads;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.lanbeto.ads.config.ConfigSource;
import com.lanbeto.ads.mediation.MediationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class AdInitializerTest {

    /** Loads the config through AdInitializer and counts the ads mediation then holds. */
    private int adsAfterLoading(String switches) throws InterruptedException {
        // The switches text is spliced in before adNetworks, so it must be empty or end with a
        // comma to keep the JSON valid.
        String config = "{\"version\":\"7\"," + switches + "\"adNetworks\":[{\"mitavioAdUnits\":["
                + "{\"adUnit\":\"native-1\",\"ecpm\":1.5,\"type\":\"NATIVE\"}]}]}";
        MediationManager before = MediationManager.getInstance();
        AdInitializer.loadConfig(new ConfigSource() {
            @Override
            public boolean isPrimary() {
                return false;
            }

            @Override
            public String fetchConfig() {
                return config;
            }
        });
        // Loading is asynchronous, and a new MediationManager instance marks it done. The loop
        // waits at most 100 × 100 ms, about 10 s, idling the main looper each time so posted work
        // runs. On timeout the old instance's pool is counted.
        for (int i = 0; i < 100 && MediationManager.getInstance() == before; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        int ads = 0;
        for (java.util.List<MitavioAd> list : MediationManager.getInstance().getAdPool().values()) ads += list.size();
        return ads;
    }

    @Test
    public void disabledVersionOrTimeZoneEmptiesTheUnits() throws InterruptedException {
        Robolectric.buildActivity(Activity.class).setup();
        assertEquals(1, adsAfterLoading(""));
        assertEquals(0, adsAfterLoading("\"disabledLibraryVersion\":[268,269],"));
        assertEquals(0, adsAfterLoading("\"minLibraryVersion\":270,"));
        assertEquals(0, adsAfterLoading("\"disabledTimezones\":[\"" + TimeZone.getDefault().getID() + "\"],"));
    }
}
