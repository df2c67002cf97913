/*
 * Static Firebase reports: a remote-config value that cannot be used goes to Crashlytics as a
 * non-fatal exception, and a VPN connection is logged as an analytics event.
 */
package com.mitavio.analytics;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import de.blinkt.openvpn.Configuration;

public class Events {

    /**
     * A remote-config value that could not be used, reported to Crashlytics.
     */
    public static void logInvalidRcValueException(String key, String message) {
        // The key is set before recording, so the report carries it.
        FirebaseCrashlytics.getInstance().setCustomKey("rc_key", key);
        FirebaseCrashlytics.getInstance().recordException(new IllegalArgumentException(key + ": " + message));
    }

    public static void connected(Context context) {
        FirebaseAnalytics.getInstance(context).logEvent("vpn_connect", new Bundle());
    }
}
