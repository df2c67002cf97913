/*
 * Wraps one named tunnel; its name is its key, so the TunnelManager's sorted list orders and finds
 * it by name. The backend reports changes through onStateChange, the only place that writes state,
 * and the suspend calls run their backend work on the IO dispatcher.
 */
package com.wireguard.android.model

import com.wireguard.android.Application
import com.wireguard.android.backend.Statistics
import com.wireguard.android.backend.Tunnel
import com.wireguard.android.databinding.Keyed
import com.wireguard.config.Config
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * A tunnel of the TunnelManager: its config and last known state, changed through the backend.
 */
class ObservableTunnel(private val name: String, var config: Config?) : Tunnel, Keyed<String> {
    override val key: String get() = name

    var state: Tunnel.State = Tunnel.State.DOWN
        private set

    override fun getName(): String = name

    override fun onStateChange(newState: Tunnel.State) {
        state = newState
    }

    /**
     * The backend receives the config that was last set, and the state it returns is this call's
     * result.
     */
    suspend fun setStateAsync(state: Tunnel.State): Tunnel.State = withContext(Dispatchers.IO) {
        Application.getBackend().setState(this@ObservableTunnel, state, config)
    }

    suspend fun getStatisticsAsync(): Statistics = withContext(Dispatchers.IO) {
        Application.getBackend().getStatistics(this@ObservableTunnel)
    }

    suspend fun getConfigAsync(): Config? = config
}
