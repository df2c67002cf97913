/*
 * Told on the UI thread after VPNClientLauncher has started the VPN.
 */
package com.mitavio.vpn.client;

public interface ClientOnLaunchListener {
    void onStart();
}
