package com.wireguard.android.model

import com.wireguard.android.Application
import com.wireguard.android.backend.Tunnel
import com.wireguard.android.databinding.ObservableSortedKeyedArrayList
import com.wireguard.config.Config

/**
 * The app's tunnels, kept by the Application for the life of the process and found by name.
 */
class TunnelManager {
    private val tunnels = ObservableSortedKeyedArrayList<String, ObservableTunnel>()

    suspend fun getTunnels(): ObservableSortedKeyedArrayList<String, ObservableTunnel> = tunnels

    suspend fun create(name: String, config: Config?): ObservableTunnel {
        require(!Tunnel.isNameInvalid(name)) { "invalid tunnel name $name" }
        require(tunnels[name] == null) { "tunnel $name already exists" }
        return ObservableTunnel(name, config).also { tunnels.add(it) }
    }

    /** A tunnel that is up is brought up again with the new config. */
    suspend fun setTunnelConfig(tunnel: ObservableTunnel, config: Config): Config {
        if (tunnel.state == Tunnel.State.UP) Application.getBackend().setState(tunnel, Tunnel.State.UP, config)
        tunnel.config = config
        return config
    }
}
