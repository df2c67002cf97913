package com.lanbeto.lifecycle;

import android.os.SystemClock;

import com.lanbeto.ads.AdInitializer;
import com.lanbeto.ads.config.HttpConfigSource;
import com.lanbeto.ads.remoteconfig.RemoteConfigCallback;
import com.lanbeto.ads.remoteconfig.RemoteConfigManager;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Loads the ad config from the config servers and from remote config in turn. AdInitializer boots
 * again after a try that gave no config.
 */
public class LanbetoBooter {
    private static final AtomicInteger attempts = new AtomicInteger(0);
    private static long lastFetch = -1;

    public static void boot() {
        int attempt = attempts.getAndIncrement();
        if (attempt == 0) android.util.Log.i("lanbeto", "LanbeTo library booted: loading the ad config");
        if (attempt % 2 == 0) {
            AdInitializer.loadConfig(new HttpConfigSource());
            return;
        }
        final RemoteConfigManager remoteConfig = RemoteConfigManager.getInstance();
        // remote config is fetched at most once per its 15-minute fetch interval, read in between
        long now = SystemClock.elapsedRealtime();
        if (lastFetch >= 0 && now - lastFetch < 900_000L) {
            AdInitializer.loadConfig(remoteConfig);
            return;
        }
        lastFetch = now;
        remoteConfig.fetch(new RemoteConfigCallback() {
            @Override
            public void onSuccess() {
                AdInitializer.loadConfig(remoteConfig);
            }

            @Override
            public void onFailure() {
                AdInitializer.loadConfig(remoteConfig);
            }
        });
    }
}
