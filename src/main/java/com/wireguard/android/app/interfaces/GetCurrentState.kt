/*
 * Callback that receives a tunnel's current Tunnel.State when it is reported.
 */
package com.wireguard.android.app.interfaces

import com.wireguard.android.backend.Tunnel

interface GetCurrentState {
    fun currentState(state: Tunnel.State)
}
