/*
 * Android service that starts and stops the relay on command. onStartCommand reads the action from
 * the intent extras. A start parses the JSON settings into the static field that ProxyServer and
 * the clients read, starts the server and may go to the foreground. A stop ends the server and the
 * service.
 */
package com.torvovex;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.torvovex.config.ProxySettings;

import java.util.Objects;

public class ProxyService extends Service {
    public Context mContext;

    public static ProxySettings proxySettings;
    public static ReconnectManager reconnectManager;

    public static ProxySettings getProxySettings() {
        return proxySettings;
    }

    public static void setProxySettings(ProxySettings proxySettings) {
        ProxyService.proxySettings = proxySettings;
    }

    public ProxyService() {
    }

    @Override
    @Nullable
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flag, int startId) {
        mContext = this;
        // Recreated on every command, but its retry time and count live in shared preferences and
        // carry over.
        reconnectManager = new ReconnectManager(this);
        // A sticky restart hands no intent, and with it no settings: there is no proxy to run.
        if (intent == null || intent.getExtras() == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        String action = intent.getExtras().getString(TorvoVex.ACTION);
        // A missing action throws here.
        switch (Objects.requireNonNull(action)) {
            case TorvoVex.ACTION_START:

                Bundle bundle = intent.getExtras();
                Log.d("proxy bundle: ", bundle.toString());

                String proxySettingsJson = bundle.getString(TorvoVex.PROXY_SETTINGS, null);
                // The settings are stored before startInstance because the ProxyServer constructor
                // reads them at once.
                ProxyService.proxySettings = new Gson().fromJson(proxySettingsJson, ProxySettings.class);
                ProxyServer.startInstance();

                //Initiate foreground service
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && ProxyService.proxySettings.isForceForegroundService()) {
                    Notification notification =
                            Utils.getInstance().createNotification(this,"","");

                    this.startForeground(ProxyService.proxySettings.getNotificationID(), notification);
                }
                break;
            case TorvoVex.ACTION_STOP:
                ProxyServer.stopInstance();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && ProxyService.proxySettings.isForceForegroundService()) {
                    stopForeground(true);
                }
                stopSelf();
                break;
        }
        return super.onStartCommand(intent, flag, startId);
    }


}
