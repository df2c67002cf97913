/*
 * Told by WifiReceiver whether the active network is now connected.
 */
package com.mitavio.helper;

public interface NetworkStatusListener {
    void onChangeNetworkStatus(boolean isConnected);
}
