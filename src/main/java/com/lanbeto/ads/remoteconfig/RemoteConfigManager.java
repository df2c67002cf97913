/*
 * Reads per-app config from Firebase Remote Config through a separately named FirebaseApp built
 * from the comma-separated config key in the app metadata. init creates the single instance and
 * sets up Remote Config once. fetch downloads and activates values, and fetchConfig then returns
 * the string stored under a parameter named after the package. If the key is missing or has fewer
 * than three parts, setup stops early and initialized stays false, so fetch reports failure and
 * fetchConfig returns null.
 */
package com.lanbeto.ads.remoteconfig;

import android.content.Context;
import android.widget.Toast;

import com.lanbeto.Log;
import com.lanbeto.ads.config.ConfigSource;
import com.lanbeto.ads.util.Utils;
import com.lanbeto.lifecycle.LanbeToConfiguration;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class RemoteConfigManager implements ConfigSource {

    private FirebaseRemoteConfig remoteConfig;
    private static boolean initialized;
    private static RemoteConfigManager instance;
    /**
     * Named with the month, day, year and hour at construction, which keeps this FirebaseApp apart
     * from the host app's default one.
     */
    private final String firebaseAppName;
    /**
     * Remote Config parameter name derived from the package, e.g. com.example.app becomes
     * com_example_app; it stays empty until setup reads it.
     */
    private String packageKey = "";
    /**
     * A single thread, so callbacks from successive fetches never run concurrently.
     */
    private final Executor callbackExecutor = Executors.newSingleThreadExecutor();

    RemoteConfigManager() {
        firebaseAppName = "lanbeto_app_" + (new SimpleDateFormat("MM_dd_yyyy_HH").format(new Date()));
    }

    private void setupRemoteConfig(Context context) {
        String configKey = Utils.getMetadata("com.lanbeto.config.key", context);
        if (configKey == null || configKey.isEmpty()) {
            Log.e("adsdk", "AdSdk Config key is missing. Please contact support for keys.");
            if (LanbeToConfiguration.getInstance().getDebugMode()) {
                Toast.makeText(context, "AdSdk Config key is missing. Please contact support for keys", Toast.LENGTH_SHORT).show();
            }
            return;
        }
        // Expected format: projectId,apiKey,applicationId[,...]
        String[] remoteConfigValues = configKey.split(",");
        // Set before the length check, so packageKey is filled even when setup returns early on a
        // short key.
        packageKey = LanbeToConfiguration.getInstance().getApplication().getPackageName().toLowerCase().replace(".", "_");

        if (remoteConfigValues.length < 3) {
            Log.e("adsdk", "AdSdk Config key is invalid. Please contact support for keys");
            if (LanbeToConfiguration.getInstance().getDebugMode()) {
                Toast.makeText(context, "AdSdk Config key is invalid. Please contact support for keys.", Toast.LENGTH_SHORT).show();
            }
            return;
        }

        FirebaseApp.initializeApp(
                context, new FirebaseOptions.Builder()
                        .setProjectId(remoteConfigValues[0])
                        .setApiKey(remoteConfigValues[1])
                        .setApplicationId(remoteConfigValues[2])
                        .build(), firebaseAppName);
        remoteConfig = FirebaseRemoteConfig.getInstance(FirebaseApp.getInstance(firebaseAppName));
        // 3600 / 4 allows a fresh server fetch at most every 900 seconds; fetches inside that
        // window are served from the cache.
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder().setMinimumFetchIntervalInSeconds(3600 / 4).build();
        remoteConfig.setConfigSettingsAsync(configSettings);
        remoteConfig.setDefaultsAsync(getDefaults());
        // Marked initialized without waiting for the async settings and defaults calls to
        // complete.
        initialized = true;
    }

    /**
     * Runs setup only on the first call. Later calls return even if that setup failed, so a bad
     * key is never retried in this process.
     */
    public static void init(Context context) {
        if (instance != null) {
            return;
        }
        instance = new RemoteConfigManager();
        instance.setupRemoteConfig(context);
    }

    /**
     * May return an instance whose setup failed; fetch and fetchConfig check initialized to handle
     * that case.
     */
    public static RemoteConfigManager getInstance() {
        if (instance == null) {
            RemoteConfigManager.init(LanbeToConfiguration.getInstance().getApplication());
        }
        return instance;
    }

    private Map<String, Object> getDefaults() {
        Map<String, Object> defaults = new HashMap<>();
        // The empty default makes fetchConfig return an empty string, not null, before any server
        // value is activated.
        defaults.put(packageKey, "");
        // A minimum of 0 never exceeds 269, so no warning is logged until the server sets a higher
        // value.
        defaults.put("library_min_version", 0);
        defaults.put("library_min_warning_main", "ADSDK : WARNING");
        defaults.put("library_min_warning_sub", "UPDATE LIBRARY");
        return defaults;
    }

    private void warnIfLibraryOutdated() {
        // Logs a banner with the two warning strings when the server's minimum exceeds 269;
        // nothing else changes.
        if (remoteConfig.getLong("library_min_version") > 269L) {
            Log.e("adsdk", " \n\n\n\n\n" +
                    "============================================================" + "\n " +
                    remoteConfig.getString("library_min_warning_main") + " \n " +
                    remoteConfig.getString("library_min_warning_sub") + " \n" +
                    "============================================================" + "\n\n\n\n\n\n ");
        }
    }

    /**
     * Callbacks run on this instance's single-thread executor, not the caller's thread. When
     * uninitialized, failure is reported synchronously.
     */
    public void fetch(RemoteConfigCallback remoteConfigCallback) {
        if (!initialized) {
            Log.i("adsdk", "not initialized");
            remoteConfigCallback.onFailure();
            return;
        }
        // fetchAndActivate activates the fetched values before the success listener runs, so
        // warnIfLibraryOutdated and later fetchConfig calls see them.
        remoteConfig.fetchAndActivate().addOnSuccessListener(callbackExecutor, aVoid -> {
            Log.i("adsdk", "success");
            warnIfLibraryOutdated();
            remoteConfigCallback.onSuccess();
        }).addOnFailureListener(callbackExecutor, e -> {
            Log.i("adsdk", "fail");
            remoteConfigCallback.onFailure();
        });
    }

    @Override
    public boolean isPrimary() {
        // Secondary source, whereas HttpConfigSource reports itself as primary.
        return false;
    }

    @Override
    public String fetchConfig() {
        if (!initialized) return null;
        // Returns the active value of the package-named parameter, which is the empty default
        // until a fetch activates a server value.
        return remoteConfig.getString(packageKey);
    }
}
