/*
 * Starts and stops a proxy service from static entry points, keeping the settings, context and
 * start intent in static fields that both share. start() serializes the settings to JSON into an
 * intent, launches the service in foreground or normal mode, then registers an app-private
 * receiver for status broadcasts. That receiver can restart the service by calling stop() and then
 * start() with the stored settings, or it can just call stop(). stop() resends the same intent
 * marked as a stop action and unregisters the receiver, so it does nothing until start() has run.
 */
package com.torvovex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.google.gson.Gson;
import com.torvovex.config.ProxySettings;

import java.util.Objects;

public class TorvoVex {
    public static ProxySettings proxySettings;
    public static Context appContext;
    public static Intent proxyServiceIntent;
    public static final String TAG = "TUNNEL_PROXY";

    public static final String ACTION_START = "start_service";
    public static final String ACTION_STOP = "stop_service";
    public static final String ACTION_RESTART = "restart_service";
    public static final String ACTION = "action";

    public static final String PROXY_SETTINGS = "proxy_settings";

    public static BroadcastReceiver proxyStatusBroadCastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Action values other than restart and stop are ignored, and an intent without the
            // action extra makes requireNonNull throw.
            switch (Objects.requireNonNull(intent.getExtras().getString(ACTION))) {
                case ACTION_RESTART:
                    Log.w(TAG, "tunnel proxy  - restart");
                    Utils.getInstance().showNotification(appContext, proxySettings.getNotificationID(), "Reconnecting", "VPN Reconnecting");
                    // stop() must run first: it unregisters this receiver and clears the intent,
                    // and start() then builds a new intent and registers the receiver again.
                    TorvoVex.stop();
                    TorvoVex.start(proxySettings, appContext);
                    break;
                case ACTION_STOP:
                    TorvoVex.stop();
                    break;
            }
        }
    };

    public static void start(ProxySettings proxyConfig, Context context) {
        Log.w(TAG, "tunnel proxy - start");
        proxySettings = proxyConfig;
        appContext = context;
        Log.w(TAG, "proxy service - start");
        proxyServiceIntent = new Intent(appContext, ProxyService.class);
        proxyServiceIntent.putExtra(PROXY_SETTINGS, new Gson().toJson(proxySettings));
        proxyServiceIntent.putExtra(ACTION, ACTION_START);
        // stop() repeats this condition so that the stop command reaches the service through the
        // same kind of start call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && proxySettings.isForceForegroundService()) {
            Log.w(TAG, "proxy service - foreground");
            appContext.startForegroundService(proxyServiceIntent);
        } else {
            appContext.startService(proxyServiceIntent);
            Log.w(TAG, "proxy service - normal");
        }
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("tunnel_proxy_status_changed");
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent from within this app.
        ContextCompat.registerReceiver(appContext, proxyStatusBroadCastReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    public static void stop() {
        // Because proxyServiceIntent is nulled at the end, a second stop() returns here instead of
        // unregistering the receiver twice.
        if (appContext == null || proxyServiceIntent == null)
            return;
        Log.w(TAG, "proxy service - stop");
        // Reuses the start intent, so the JSON settings extra travels along with the stop action.
        proxyServiceIntent.putExtra(ACTION, ACTION_STOP);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && proxySettings.isForceForegroundService()) {
            appContext.startForegroundService(proxyServiceIntent);
        } else {
            appContext.startService(proxyServiceIntent);
        }
        appContext.unregisterReceiver(proxyStatusBroadCastReceiver);
        proxyServiceIntent = null;
    }
}
