/*
 * Keeps the app's single default tunnel, looked up by CustomConfig.DEF_CONFIG_NAME, in step with
 * what the user asks for, and reports progress to registered listeners. A toggle goes from
 * switchCurrentState to applyState and then tunnelState, which regenerates the config, creates or
 * updates the tunnel and may park the request until VPN permission is granted. Otherwise
 * setTunnelStateWithPermissionsResult changes the state, and tunnelStateMonitor starts or stops
 * WGService and polls until the backend matches. Shared state is activeTunnel, the
 * pending-permission fields, the listener list and the pending re-check task. Most work runs in
 * the active activity's lifecycleScope, so nothing runs while no activity is active.
 */
package com.wireguard.android.app.utils

import android.content.Intent
import android.net.VpnService

import androidx.activity.result.ActivityResultLauncher
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import com.google.gson.Gson
import com.torvovex.TorvoVex
import com.torvovex.config.DummyPacketConfig
import com.torvovex.config.ProxyBuilder
import com.torvovex.model.NetworkAddress
import com.wireguard.android.Application
import com.wireguard.android.app.interfaces.GetCurrentState
import com.wireguard.android.app.interfaces.VPNStateChangeListener
import com.wireguard.android.app.remoteconfig.RCFetcher
import com.wireguard.android.app.remoteconfig.RCValues
import com.wireguard.android.app.service.WGService
import com.wireguard.android.backend.GoBackend
import com.wireguard.android.backend.Tunnel
import com.wireguard.android.model.ObservableTunnel
import com.wireguard.config.Config

import java.util.Timer
import java.util.TimerTask

import kotlinx.coroutines.launch

/**
 * Used as a process-wide singleton, reached through the companion object.
 */
class VPNMonitor {

    companion object {
        private var instance: VPNMonitor? = null
        /**
         * Creates the instance on the first call and returns that same object on later calls.
         */
        fun getInstance(): VPNMonitor {
            if (instance == null) {
                instance = VPNMonitor()
            }
            return instance!!
        }

        /**
         * Uses the same lazy creation as getInstance and returns nothing.
         */
        fun initialize(mActivity: AppCompatActivity) {
            if (instance == null) {
                instance = VPNMonitor()
            }
        }
    }


    /**
     * Both fields are set only when tunnelState must wait for VPN permission, and
     * afterPermissionApplied clears them; only whether they are non-null is checked.
     */
    private var pendingTunnelUp: Boolean? = null
    private var pendingTunnel: ObservableTunnel? = null
    private var permissionActivityResultLauncher: ActivityResultLauncher<Intent>? = null
    /**
     * Looked up again by name in tunnelState, updateConfig, checkCurrentState and
     * handleUnknownState; tunnelStateMonitor polls the backend state of this tunnel.
     */
    var activeTunnel: ObservableTunnel? = null
        private set

    /**
     * add does not check for duplicates, so a listener registered twice is notified twice.
     */
    private var listeners = arrayListOf<VPNStateChangeListener>()

    /**
     * Holds the latest re-check; each tunnelStateMonitor call cancels it before a new one may be
     * scheduled, which keeps one pending check at a time.
     */
    var schedule: TimerTask? = null
    // One timer thread runs every re-check of the tunnel state.
    private val stateTimer = Timer()

    /**
     * If there is no active activity the request is dropped, and the coroutine ends with that
     * activity's lifecycle.
     */
    fun applyState(newState: Tunnel.State) {
        AppManager.instance.getActiveActivity()?.lifecycleScope?.launch {
            tunnelState(newState)
        }
    }

    /**
     * Sets the proxy settings that GoBackend reads. When the proxy is disabled they are cleared,
     * so the tunnel runs without one. Remote-config numbers arrive as doubles and are truncated:
     * 8080.0 gives 8080 and 2.9 gives 2. The socket time-out value is used both as the HTTP read
     * time-out and as the socket time-out.
     */
    private fun startProxy() {
        if (!ProxyManager.isEnabled()) {
            println("tunnel proxy disabled")
            GoBackend.proxySettings = null
            return
        } else {
            println("tunnel_proxy : app is starting proxy")
            val proxySettings = ProxyBuilder()
                .proxyPort(
                    RCFetcher.RC.getDouble(RCValues.PROXY_LOCAL_PORT).toInt()
                )
                .cipher(RCFetcher.RC.getString(RCValues.CIPHER))
                .dummyPacketConfig(
                    Gson().fromJson(
                        RCFetcher.RC.getString(RCValues.DUMMY_PACKET_CONFIG),
                        DummyPacketConfig::class.java
                    )
                )
                .headerCount(RCFetcher.RC.getDouble(RCValues.HEADER_COUNT).toInt())
                .httpHeader(RCFetcher.RC.getString(RCValues.HTTP_HEADER))
                .httpSoTimeout(RCFetcher.RC.getDouble(RCValues.SOCKET_TIME_OUT).toInt())
                .protocol(RCFetcher.RC.getString(RCValues.PROTOCOL))
                .serverAddress(
                    NetworkAddress(
                        Storage.instance.getConnectionSettings()?.getIP(),
                        443
                    )
                )
                .socketTimeOut(RCFetcher.RC.getDouble(RCValues.SOCKET_TIME_OUT).toInt())
                .sslMultipleProtocol(
                    Gson().fromJson(
                        RCFetcher.RC.getString(RCValues.SSL_MULTIPLE_PROTOCOL),
                        Array<String>::class.java
                    )
                )
                .notificationID(1)
                .build()
            GoBackend.proxySettings = proxySettings
        }
    }

    /**
     * A null config always turns the existing tunnel down, whatever state was asked for. A missing
     * tunnel is created and the request re-sent through applyState, so the second pass takes the
     * update branch.
     */
    suspend fun tunnelState(state: Tunnel.State) {
        val manager = Application.get().currentTunnelManager()
        val tunnels = manager.getTunnels()
        val config = CustomConfig.generateConfig()
        activeTunnel = tunnels.get(CustomConfig.DEF_CONFIG_NAME)
        if (config == null) {
            try {
                activeTunnel?.let {
                    setTunnelStateWithPermissionsResult(tunnel = it, false)
                }
            } catch (throwable: Throwable) {
                throwable.printStackTrace()
            }
            return
        }
        if (activeTunnel == null) {
            manager.create(CustomConfig.DEF_CONFIG_NAME, config)
            updateVPNCurrentText("Creating new tunnel")
            applyState(state)
        } else {
            val tunnel = tunnels[CustomConfig.DEF_CONFIG_NAME]!!
            manager.setTunnelConfig(tunnel, config)
            val activeBackend = Application.getBackend()
            if(activeBackend is GoBackend) {
                val intent = VpnService.prepare(AppManager.instance.getActiveActivity())
                // VpnService.prepare returns an intent only while VPN permission is not granted.
                // The request is then parked and finished in afterPermissionApplied.
                if (intent != null) {
                    // Remember the request until the VPN permission result arrives
                    pendingTunnel = tunnels[CustomConfig.DEF_CONFIG_NAME] as ObservableTunnel
                    pendingTunnelUp = state == Tunnel.State.UP
                    // Without a launcher from addPermissionActivityResultLauncher no dialog is
                    // shown, and the request simply stays parked.
                    permissionActivityResultLauncher?.launch(intent)
                    return
                }
            }
            // Only Tunnel.State.UP maps to true; DOWN or any other state turns the tunnel off.
            setTunnelStateWithPermissionsResult(tunnels[CustomConfig.DEF_CONFIG_NAME]!!, state == Tunnel.State.UP)
        }
    }

    fun addPermissionActivityResultLauncher(permissionActivityResultLauncher: ActivityResultLauncher<Intent>) {
        this.permissionActivityResultLauncher = permissionActivityResultLauncher
    }

    /**
     * This goes through tunnelState, so the config is regenerated and a missing tunnel is created
     * before it is set down.
     */
    suspend fun stopVPN() {
        tunnelState(Tunnel.State.DOWN)
    }

    fun updateVPNCurrentText(text: String) {
        for (lsn in listeners) {
            try {
                lsn.VPNCurrentStatusText(text)
            } catch (throwable: Throwable) {
                throwable.printStackTrace()
            }
        }
    }

    /**
     * When the tunnel exists, generatedConfig is not used here; the method only reads the backend
     * state and passes it to listeners.
     */
    fun updateConfig(generatedConfig: Config) {
        AppManager.instance.getActiveActivity()?.lifecycleScope?.launch {
            val manager = Application.get().currentTunnelManager()
            val tunnels = manager.getTunnels()
            activeTunnel = tunnels.get(CustomConfig.DEF_CONFIG_NAME)
            if (activeTunnel == null) {
                manager.create(CustomConfig.DEF_CONFIG_NAME, generatedConfig)
                return@launch
            }
            val currentState = Application.getBackend().getState(tunnels.get(CustomConfig.DEF_CONFIG_NAME))
            updateVPNCurrentState(currentState)
        }
    }

    /**
     * A listener that throws has its trace printed, and the remaining listeners are still called.
     */
    private fun updateVPNCurrentState(state: Tunnel.State) {
        for (lsn in listeners) {
            try {
                lsn.VPNCurrentState(state)
            } catch (throwable: Throwable) {
                throwable.printStackTrace()
            }
        }
    }

    fun addVPNStatusChangeListener(listener: VPNStateChangeListener) {
        listeners.add(listener)
    }

    /**
     * Reports DOWN when no tunnel exists yet, otherwise whatever the backend returns. The callback
     * runs inside the activity's coroutine.
     */
    fun checkCurrentState(callback: GetCurrentState) {
        AppManager.instance.getActiveActivity()?.lifecycleScope?.launch {
            val tunnels = Application.get().currentTunnelManager()
                .getTunnels()
            activeTunnel = tunnels[CustomConfig.DEF_CONFIG_NAME]
            if (activeTunnel == null) {
                callback.currentState(Tunnel.State.DOWN)
                return@launch
            }
            val currentState = Application.getBackend().getState(activeTunnel)
            callback.currentState(currentState)
        }
    }

    /**
     * Inverts the backend state: UP becomes DOWN, and DOWN, any other state or null becomes UP.
     * For example, DOWN shows "Connecting...", rebuilds the proxy settings, then requests UP. Any
     * exception falls back to requesting UP without calling startProxy.
     */
    fun switchCurrentState() {
        AppManager.instance.getActiveActivity()?.lifecycleScope?.launch {
            try {
                val tunnel =
                    Application.get().currentTunnelManager().getTunnels()
                val currentState = Application.getBackend().getState(tunnel[CustomConfig.DEF_CONFIG_NAME])
                if (currentState == Tunnel.State.UP) {
                    updateVPNCurrentText("Disconnecting...")
                } else {
                    updateVPNCurrentText("Connecting...")
                    startProxy()
                }
                applyState(
                    currentState?.let {
                        if (currentState == Tunnel.State.UP) {
                            Tunnel.State.DOWN
                        } else {
                            Tunnel.State.UP
                        }
                    } ?: kotlin.run {
                        Tunnel.State.UP
                    })
            } catch (throwable: Throwable) {
                updateVPNCurrentText("Connecting...")
                applyState(Tunnel.State.UP)
            }
        }
    }

    /**
     * Re-runs the toggle from the current backend state instead of replaying pendingTunnelUp. Both
     * fields are cleared in every case, so a later result cannot repeat a stale request.
     */
    fun afterPermissionApplied() {
        if (pendingTunnel != null && pendingTunnelUp != null) {
            switchCurrentState()
        }
        pendingTunnel = null
        pendingTunnelUp = null
    }

    fun stopProxy() {
        if (ProxyManager.isEnabled()) TorvoVex.stop()
    }


    /**
     * Each call, including every timer re-run, starts or stops WGService again for the requested
     * state. Example: UP is requested while the backend still says DOWN, so a check runs 100 ms
     * later and the chain stops once the backend reports UP.
     */
    private fun tunnelStateMonitor(newState: Tunnel.State) {


        // Uses currentActivity here, while the state check below runs in getActiveActivity's
        // scope.
        if (newState == Tunnel.State.UP) {
            AppManager.instance.currentActivity
                ?.let { WGService.startService(it, System.currentTimeMillis()) }
        } else {
            AppManager.instance.currentActivity?.let {
                WGService.stopService(
                    it
                )
            }
        }


        schedule?.cancel()
        AppManager.instance.getActiveActivity()?.lifecycleScope?.launch {
            try {
                val currentState = Application.getBackend().getState(activeTunnel)
                if (newState == currentState) {
                    return@launch
                }
                // Re-check every 100 ms until the backend reports the requested state
                val task = object : TimerTask() {
                    override fun run() {
                        tunnelStateMonitor(newState)
                    }
                }
                stateTimer.schedule(task, 100)
                schedule = task
            } catch (throwable: Throwable) {
                throwable.printStackTrace()
            }
        }
    }

    /**
     * Listeners get the requested state as soon as setStateAsync returns, not a state read back
     * from the backend; the monitor then waits for that state. If setStateAsync throws, listeners
     * are not told and no monitoring starts.
     */
    fun setTunnelStateWithPermissionsResult(
        tunnel: ObservableTunnel, checked: Boolean
    ) {
        AppManager.instance.getActiveActivity()?.lifecycleScope?.launch {
            try {
                tunnel.setStateAsync(Tunnel.State.of(checked))
                updateVPNCurrentState(Tunnel.State.of(checked))
                tunnelStateMonitor(Tunnel.State.of(checked))
            } catch (throwable: Throwable) {
                throwable.printStackTrace()
            }

        }
    }

    /**
     * Only a null config leads to action, which turns the tunnel down; otherwise just activeTunnel
     * is refreshed. Failures are sent to Crashlytics as well as printed.
     */
    fun handleUnknownState() {
        AppManager.instance.currentActivity?.lifecycleScope?.launch {
            try {
                val manager = Application.get().currentTunnelManager()
                val tunnels = manager.getTunnels()
                val config = CustomConfig.generateConfig()
                activeTunnel = tunnels[CustomConfig.DEF_CONFIG_NAME]
                if (config == null) {
                    activeTunnel?.let {
                        setTunnelStateWithPermissionsResult(tunnel = it, false)
                    }
                    return@launch
                }
            } catch (throwable: Throwable) {
                Firebase.crashlytics.recordException(throwable)
                throwable.printStackTrace()
            }
        }
    }
}
