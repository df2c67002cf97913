/*
 * Fetches the raw ad config over HTTP from two mirror URLs built once in the constructor from the
 * app's package info, the device time zone and the config key. Each fetchConfig call takes the
 * next URL from a counter shared by all instances, so successive fetches alternate between the two
 * mirrors. If the package info cannot be read, the URL list stays empty and every fetch returns
 * null. Unsuccessful or throwing requests also yield null.
 */
package com.lanbeto.ads.config;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.lanbeto.ads.util.HttpRequest;
import com.lanbeto.ads.util.HttpResponse;
import com.lanbeto.ads.util.Utils;
import com.lanbeto.lifecycle.LanbeToConfiguration;
import com.lanbeto.lifecycle.ErrorReporter;

import de.blinkt.openvpn.Storage;

import java.util.ArrayList;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

public class HttpConfigSource implements ConfigSource {
    /**
     * Storage setting (custom value) naming another base than the config hosts for both config
     * URLs, e.g. a local config server.
     */
    public static final String CONFIG_ENDPOINT = "ad_config_endpoint";

    /**
     * Static, so the rotation position is shared across instances instead of restarting at the
     * first mirror for each new one.
     */
    private static AtomicInteger urlIndex = new AtomicInteger(0);
    private ArrayList<String> configUrls;

    public HttpConfigSource() {
        configUrls = new ArrayList<>();
        buildConfigUrls();
    }

    // Rotates through the config mirrors on each call
    private String nextConfigUrl() {
        // The modulo over the two URLs maps counter 0 to the first URL, 1 to the second, and 2
        // back to the first.
        return configUrls.get(urlIndex.getAndIncrement() % (configUrls.size()));
    }

    /**
     * Returns the text before the first comma of the config key metadata, e.g. "proj,key,app"
     * gives "proj"; a missing key, or one with no comma, gives "none".
     */
    private String readConfigKey() {

        String configKey = Utils.getMetadata("com.lanbeto.config.key", LanbeToConfiguration.getInstance().getApplication());
        if (configKey != null && configKey.contains(",")) {
            configKey = configKey.substring(0, configKey.indexOf(","));
        } else {
            configKey = "none";
        }
        return configKey;
    }

    private void buildConfigUrls() {
        Application ctx = LanbeToConfiguration.getInstance().getApplication();
        try {
            PackageInfo pInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);

            String versionName = pInfo.versionName;
            int versionCode = pInfo.versionCode;
            String timeZone = TimeZone.getDefault().getID();

            // A zone id such as America/New_York keeps its slash, so after lowercasing it fills
            // two path segments of the URL.
            timeZone = timeZone.toLowerCase();

            String configKey = readConfigKey();
            configKey = configKey.toLowerCase();

            // Clears earlier entries so the list holds exactly the two URLs added below.
            configUrls.clear();
            // When this custom endpoint is set it replaces both default hosts, so the two entries
            // are the same URL and rotation always hits that endpoint.
            String endpoint = Storage.getInstance().getCustom(CONFIG_ENDPOINT, null);
            configUrls.add((endpoint != null ? endpoint : "https://config.adsdk.example") + "/" +
                    timeZone + "/269/" +
                    versionCode + "/" + versionName + "/" + configKey + "/" + ctx.getPackageName() + ".config");
            configUrls.add((endpoint != null ? endpoint : "https://config2.adsdk.example") + "/" +
                    timeZone + "/269/" +
                    versionCode + "/" + versionName + "/" + configKey + "/" + ctx.getPackageName() + ".config");

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    public String fetchConfig() {
        if (configUrls.size() == 0) {
            return null;
        }
        // Holder for the body; it stays null when the response is unsuccessful or any step throws.
        AtomicReference<String> config = new AtomicReference<>(null);
        try {
            // Each call advances the shared counter, so a caller retrying after a null result
            // reaches the other mirror.
            HttpRequest request = new HttpRequest(nextConfigUrl());
            request.setMethod(HttpRequest.METHOD_GET);
            HttpResponse response = request.execute(null);
            if (response.isSuccess()) {
                config.set(response.getBody());
            } else {
                ErrorReporter.getInstance().reportMessage("AdConfig Failed to Fetch from HTTPAdConfig");
            }
        } catch (Throwable e) {
            // a failed fetch yields no config
        }

        return config.get();
    }

    @Override
    public boolean isPrimary() {
        return true;
    }
}
