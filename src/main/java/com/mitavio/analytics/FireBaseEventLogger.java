/*
 * Singleton, created on first use, that logs screen, ad and VPN events to Firebase Analytics. Each
 * public method maps to one fixed event name with at most one string parameter, and all of them go
 * through log.
 */
package com.mitavio.analytics;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Firebase Analytics events of the launch, landing and main screens.
 */
public class FireBaseEventLogger {
    private static FireBaseEventLogger instance;
    private final FirebaseAnalytics analytics;

    private FireBaseEventLogger(Context context) {
        // The application context keeps the singleton from holding an activity.
        analytics = FirebaseAnalytics.getInstance(context.getApplicationContext());
    }

    /**
     * The first caller's context fixes the Firebase instance; contexts passed later are ignored.
     */
    public static synchronized FireBaseEventLogger getInstance(Context context) {
        if (instance == null) instance = new FireBaseEventLogger(context);
        return instance;
    }

    private void log(String event, String key, String value) {
        Bundle bundle = new Bundle();
        // With a null key the event is sent with an empty bundle. Booleans go as text, so
        // logAdExit(true) sends completed = "true".
        if (key != null) bundle.putString(key, value);
        analytics.logEvent(event, bundle);
    }

    public void logLaunchScreen() {
        log("launch_screen", null, null);
    }

    public void logFreeAccessClick() {
        log("free_access_click", null, null);
    }

    public void logAdDisplayed(String adType) {
        log("ad_displayed", "ad_type", adType);
    }

    public void logAdExit(boolean completed) {
        log("ad_exit", "completed", String.valueOf(completed));
    }

    public void logNotificationPermission(boolean granted) {
        log("notification_permission", "granted", String.valueOf(granted));
    }

    public void logVpnConnectClick(String server) {
        log("vpn_connect_click", "server", server);
    }

    public void logVpnDisconnectClick() {
        log("vpn_disconnect_click", null, null);
    }

    public void logVpnConnectionStatus(String status) {
        log("vpn_connection_status", "status", status);
    }
}
