package com.mitavio.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.mitavio.helper.NetworkStatusListener;
import com.mitavio.helper.Utils;

import de.blinkt.openvpn.Configuration;

/**
 * Registered by Utils.registerWifiStateBroadcast for network changes: the public IP, which picks
 * the server in fixed-IP mode, is looked up again, and the current screen hears of the change
 * when it is a NetworkStatusListener (ExecutorActivity).
 */
public class WifiReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Utils.updatePublicIP();
        if (Configuration.getActivityContext() instanceof NetworkStatusListener) {
            NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
            ((NetworkStatusListener) Configuration.getActivityContext()).onChangeNetworkStatus(network != null && network.isConnected());
        }
    }
}
