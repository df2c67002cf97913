package com.mitavio.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.mitavio.helper.Utils;

/**
 * Registered by Utils.registerWifiStateBroadcast for network changes: the public IP, which picks
 * the server in fixed-IP mode, is looked up again.
 */
public class WifiReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Utils.updatePublicIP();
    }
}
