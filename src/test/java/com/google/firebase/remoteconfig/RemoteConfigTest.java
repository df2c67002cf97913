/*
 * Each test starts a fresh install under Robolectric and reads values through
 * Configuration.getRemoteConfig, which switches to the fallback class after a failed fetch. The
 * helper forces that failure and waits for the fetch callback before it checks the switch, so the
 * later reads test the fallback.
 */
package com.google.firebase.remoteconfig;

import static android.content.res.Configuration.UI_MODE_TYPE_NORMAL;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicBoolean;

import de.blinkt.openvpn.Configuration;
import de.blinkt.openvpn.FreshInstall;
import de.blinkt.openvpn.Storage;

/** Remote config values from Firebase's defaults, and from the fallback when Firebase fails. */
@RunWith(RobolectricTestRunner.class)
public class RemoteConfigTest {

    /** Firebase cannot fetch here; the fetch falls back to MitavioRemoteConfig. */
    private static void fetchWithS3Unreachable() throws Exception {
        // Points the S3 endpoint at a loopback address, so the fetch cannot reach it.
        Storage.getInstance().setCustom(RCFetcher.S3_ENDPOINT, "http://127.0.0.1:1");
        AtomicBoolean answered = new AtomicBoolean();
        RemoteConfig.getInstance().fetchConfig(task -> answered.set(true));
        // The callback must run before runUntil's limit, or the test fails instead of hanging.
        assertTrue(FreshInstall.runUntil(answered::get, 30));
        assertTrue(Configuration.getRemoteConfig() instanceof MitavioRemoteConfig);
    }

    @Test
    public void valuesComeFromFirebaseDefaults() throws Exception {
        FreshInstall.start(UI_MODE_TYPE_NORMAL);
        FirebaseRemoteConfig config = Configuration.getRemoteConfig();
        assertFalse(config instanceof MitavioRemoteConfig);
        // The value is polled rather than read once, since it may not be readable right after
        // start.
        assertTrue(FreshInstall.runUntil(() -> config.getLong(Configuration.REWARD_VALIDITY) == 30, 10));
        assertEquals(Configuration.FILE_ANDROID_ASSET_SUBSCRIBE_HTML, config.getString(Configuration.DEFAULT_LANDING_PAGE));
    }

    @Test
    public void whenFirebaseFailsTheFallbackServesTheCachedConfig() throws Exception {
        FreshInstall.start(UI_MODE_TYPE_NORMAL);
        // The cached config nests its values under one top-level object. Both values differ from
        // the defaults, so reading them shows the cache was used.
        Storage.getInstance().setConfig("{\"kanda_mrugam\":{\"reward_validity\":45,\"ad_loader_text\":\"Getting an ad ...\"}}");
        fetchWithS3Unreachable();
        assertEquals(45, Configuration.getRemoteConfig().getLong(Configuration.REWARD_VALIDITY));
        assertEquals("Getting an ad ...", Configuration.getRemoteConfig().getString(Configuration.AD_LOADER_TEXT));
    }

    @Test
    public void withoutACachedConfigTheFallbackServesTheDefaultsAsTheirGettersRead() throws Exception {
        FreshInstall.start(UI_MODE_TYPE_NORMAL);
        fetchWithS3Unreachable();
        FirebaseRemoteConfig config = Configuration.getRemoteConfig();
        assertEquals(30, config.getLong(Configuration.REWARD_VALIDITY));
        assertEquals("101008", config.getString(Configuration.REVIEW_VERSION_CODE));
        assertEquals(15, config.getLong(Configuration.ON_BOARD_UI_TIMEOUT_IN_MINUTS));
        // a key with no value and no default reads as Firebase reads it
        assertFalse(config.getBoolean("no_such_key"));
        assertEquals(0, config.getLong("no_such_key"));
        assertEquals(0, config.getDouble("no_such_key"), 0);
    }

    @Test
    public void withFirebaseDisabledFromTheStartTheFallbackStaysAfterItsResetTime() throws Exception {
        FreshInstall.start(UI_MODE_TYPE_NORMAL);
        // Firebase is disabled before the new RemoteConfig is made, so resetRemoteConfig must keep
        // the fallback rather than bring Firebase back.
        Configuration.shouldDisableFirebase(true);
        RemoteConfig remoteConfig = new RemoteConfig();
        remoteConfig.resetRemoteConfig();
        assertTrue(remoteConfig.getFirebaseRemoteConfig() instanceof MitavioRemoteConfig);
    }
}
