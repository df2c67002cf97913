/*
 * Sends ad events to Firebase Analytics through one eagerly created shared instance, packing the
 * reason (and optionally placement name and zone id) into a Bundle and logging it on a new thread,
 * but only while the remote config flag tap_sell_log_enabled is true.
 */
package com.mitavio.analytics;

import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import de.blinkt.openvpn.Configuration;

public class TapSellAnalytics {

    public static final String EVENT_REQUEST = "tap_sell_ad_request";
    public static final String EVENT_RESPONSE = "tap_sell_ad_response";
    public static final String EVENT_IMPRESSION = "tap_sell_ad_impression";
    public static final String EVENT_INITIALIZE_FAILED = "tap_sell_init_fail";

    public static final String RESPONSE_SUCCESS = "response success";
    public static final String RESPONSE_TIME_OUT = "response time out";

    private static TapSellAnalytics instance;

    static {
        // Built when the class loads, so getInstance never returns null.
        instance = new TapSellAnalytics();
    }

    public static TapSellAnalytics getInstance() {
        return instance;
    }

    public void logEvent(String event, String reason) {

        // Read on each call before the Bundle is built; when false the event is dropped and only a
        // console line is printed.
        if (!Configuration.getRemoteConfig().getBoolean("tap_sell_log_enabled")) {
            System.out.println("tap_sell_log: NOT ENABLED");
            return;
        }

        Bundle data = new Bundle();
        // A null reason becomes an empty string, so the response key always exists.
        data.putString("response", reason == null ? "" : reason);
        // Each call starts its own thread, so the caller returns before the event is sent.
        new Thread(() -> {
            FirebaseAnalytics.getInstance(Configuration.getActivityContext()).logEvent(event, data);
            System.out.println("tap_sell_log: " + event + " data = " + data);
        }).start();
    }

    public void logEvent(String event, String placementName, String zoneId, String reason) {

        if (!Configuration.getRemoteConfig().getBoolean("tap_sell_log_enabled")) {
            System.out.println("tap_sell_log: NOT ENABLED");
            return;
        }

        Bundle data = new Bundle();
        // Placement name and zone id are stored as given, null included, unlike the reason.
        data.putString("placementName", placementName);
        data.putString("zoneID", zoneId);
        data.putString("response", reason == null ? "" : reason);
        new Thread(() -> {
            FirebaseAnalytics.getInstance(Configuration.getActivityContext()).logEvent(event, data);
            System.out.println("tap_sell_log: " + event + " data = " + data);
        }).start();
    }
}
