package com.lanbeto.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import com.lanbeto.ads.config.ConfigSource;
import com.lanbeto.ads.display.LibInitReporter;
import com.lanbeto.ads.mediation.MitavioAdConfig;
import com.lanbeto.ads.mediation.MitavioAdNetwork;
import com.lanbeto.ads.mediation.MitavioAdUnit;
import com.lanbeto.ads.mediation.MediationManager;
import com.lanbeto.ads.util.Utils;
import com.lanbeto.lifecycle.LanbetoBooter;
import com.lanbeto.lifecycle.LanbetoLifeCycleListener;
import com.facebook.ads.AudienceNetworkAds;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.gson.Gson;

import java.util.HashSet;
import java.util.Iterator;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Initializes the ad SDKs once, and loads the ad config on a worker thread before starting
 * mediation.
 */
public class AdInitializer {
    private static AtomicBoolean initialized = new AtomicBoolean(false);

    private static Gson gson = new Gson();

    /**
     * Primary sources are trimmed and base64-decoded; other sources are only trimmed. Returns null
     * for a null fetch, blank non-primary text or a failed decode.
     */
    private static String readConfigText(ConfigSource configSource) {
        String fetched = configSource.fetchConfig();
        if (fetched == null) {
            return null;
        }
        if (!configSource.isPrimary()) {
            return Utils.isBlank(fetched) ? null : fetched.trim();
        }
        return decodeBase64(fetched.trim());
    }

    /**
     * Returns the text unchanged when it parses. When a blocking condition holds, it returns a
     * re-serialized config with every network's ad units emptied. Null input or any error yields
     * null.
     */
    private static String filterConfig(final String configText) {
        if (configText == null) {
            return null;
        }
        try {
            MitavioAdConfig mitavioAdConfig = new Gson().fromJson(configText, MitavioAdConfig.class);
            int usableUnits = 0;
            Log.w("lanbeto", "config received - " + mitavioAdConfig.getVersion());
            // The config's debug flag decides whether com.lanbeto.Log prints.
            if (!mitavioAdConfig.getDebugEnabled()) {
                com.lanbeto.Log.setActive(false);
            } else {
                com.lanbeto.Log.setActive(true);
            }
            // Any of these conditions keeps the networks but strips all their ad units, so nothing
            // can be served.
            if (mitavioAdConfig.getMinLibraryVersion() > 269 || mitavioAdConfig.getDisabledLibraryVersion().contains(269) || mitavioAdConfig.getDisabledTimezones().contains(TimeZone.getDefault().getID())) {
                Log.e("lanbeto", " You are currently using obsolete version of LanbeTo library. Please update it to serve ads.  ");
                for (MitavioAdNetwork mitavioAdNetwork : mitavioAdConfig.getAdNetworks()) {
                    mitavioAdNetwork.setMitavioAdUnits(new HashSet<>());
                }
                return gson.toJson(mitavioAdConfig);
            }
            Iterator<MitavioAdNetwork> networks = mitavioAdConfig.getAdNetworks().iterator();
            while (networks.hasNext()) {
                Iterator<MitavioAdUnit> units = networks.next().getMitavioAdUnits().iterator();
                while (units.hasNext()) {
                    MitavioAdUnit unit = units.next();
                    // Counts units with ecpm above -1 and a non-empty unit id. For example, ecpm
                    // 0.0 counts and -1.0 does not. The count is only logged and filters nothing.
                    usableUnits += (unit.getEcpm().floatValue() > -1.0f && unit.getAdUnit().length() > 0) ? 1 : 0;
                }
            }
            com.lanbeto.Log.w("lanbeto", "count -> " + usableUnits);
            return configText;
        } catch (Throwable th) {
            com.lanbeto.Log.d("lanbeto", "invalid ad config detected. Sleep for 30 seconds before retrying");
            Utils.sleep(600000L);
            return null;
        }
    }

    /**
     * Returns at once; synchronized only serializes starting the thread.
     */
    public static synchronized void loadConfig(final ConfigSource configSource) {
        new Thread() {
            @Override
            public void run() {
                String configText = AdInitializer.readConfigText(configSource);
                String config = AdInitializer.filterConfig(configText);
                // With no usable config, control goes back to LanbetoBooter.boot() after a
                // one-second pause.
                if (!AdInitializer.isPresent(config)) {
                    Utils.sleep(1000L);
                    LanbetoBooter.boot();
                    return;
                }
                Activity lastActivity = null;
                int tries = 0;
                // Wait up to ten seconds for an activity to become available
                do {
                    LanbetoLifeCycleListener instance = LanbetoLifeCycleListener.getInstance();
                    if (instance != null) {
                        lastActivity = instance.getLastActivity();
                    }
                    if (lastActivity == null) {
                        Utils.sleep(1000L);
                    }
                    tries++;
                } while (lastActivity == null && tries < 10);
                // Reported whether or not an activity was found.
                LibInitReporter.report();
                if (lastActivity == null) {
                    MediationManager.skipMediation(config);
                    com.lanbeto.Log.d("ruiv", "Exited mediation due to non init of lastActivity");
                    return;
                }
                // Mediation is posted to the main thread because this code runs on a worker
                // thread.
                new Handler(Looper.getMainLooper()).post(() -> MediationManager.startMediation(config));
            }
        }.start();
    }


    public static synchronized void initialize(final Context context, RequestConfiguration requestConfiguration) {
        // getAndSet lets only the first call initialize. Later calls, even with another
        // configuration, are ignored.
        if (!initialized.getAndSet(true)) {
            MobileAds.setRequestConfiguration(requestConfiguration);
            MobileAds.initialize(context, new OnInitializationCompleteListener() {
                @Override
                public void onInitializationComplete(InitializationStatus initializationStatus) {
                    // Booting waits until the Mobile Ads SDK reports initialization complete.
                    LanbetoBooter.boot();
                }
            });
            MobileAds.setAppMuted(true);
            AudienceNetworkAds.initialize(context);
        }
    }

    private static String decodeBase64(String encoded) {
        if (Utils.isBlank(encoded)) {
            return null;
        }
        try {
            // The text is base64-decoded twice with Base64.DEFAULT flags. Any decode error returns
            // null.
            return new String(Base64.decode(Base64.decode(encoded, Base64.DEFAULT), Base64.DEFAULT));
        } catch (Exception e) {
            return null;
        }
    }

    private static boolean isPresent(String config) {
        return config != null;
    }
}
