/*
 * Listener for VPN changes, given either as a Tunnel.State or as status text.
 */
package com.wireguard.android.app.interfaces

import com.wireguard.android.backend.Tunnel

interface VPNStateChangeListener {
    fun VPNCurrentState(state: Tunnel.State)
    fun VPNCurrentStatusText(status: String)
}
