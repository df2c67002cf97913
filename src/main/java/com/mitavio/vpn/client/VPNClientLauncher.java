package com.mitavio.vpn.client;

import android.app.Activity;

import com.mitavio.helper.Utils;

/**
 * Starts the VPN client with the app's profile and tells the listener on the UI thread.
 */
public class VPNClientLauncher {

    public void startClient(Activity activity, ClientOnLaunchListener listener) {
        Utils.startVPN(activity);
        Utils.runOnUi(listener::onStart);
    }
}
