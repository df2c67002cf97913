package com.wireguard.android

import com.facebook.FacebookSdk
import com.google.android.gms.ads.RequestConfiguration
import com.google.firebase.FirebaseApp
import com.lanbeto.ads.AdInitializer
import com.lanbeto.lifecycle.LanbeToConfiguration
import com.lanbeto.lifecycle.LanbetoLifeCycleListener
import com.wireguard.android.backend.Backend
import com.wireguard.android.backend.GoBackend
import com.wireguard.android.model.TunnelManager
import de.blinkt.openvpn.Configuration

/**
 * The app's Application: the start-up the app's parts need before any screen.
 */
class Application : android.app.Application(), androidx.work.Configuration.Provider {
    private val tunnelManager = TunnelManager()
    private val backend by lazy { GoBackend(this) }

    init {
        instance = this
    }

    override fun onCreate() {
        super.onCreate()
        // the default Firebase app (placeholder project values in res/values/firebase.xml)
        FirebaseApp.initializeApp(this)
        // the ad layer: its context and activity tracking, then the ad SDKs, which boot its config
        LanbeToConfiguration.getInstance().setApplication(this)
        LanbetoLifeCycleListener.register(this)
        AdInitializer.initialize(this, RequestConfiguration.Builder().build())
        // the OpenVPN flavour: Facebook (event logging), its context
        @Suppress("DEPRECATION")
        FacebookSdk.sdkInitialize(this)
        Configuration.setContext(this)
    }

    // WorkManager starts on first use (AuthMonitor's licence checks)
    override fun getWorkManagerConfiguration() = androidx.work.Configuration.Builder().build()

    /** The app's tunnels, kept for the life of the process. */
    fun currentTunnelManager(): TunnelManager = tunnelManager

    companion object {
        private lateinit var instance: Application

        fun get(): Application = instance

        suspend fun getBackend(): Backend = instance.backend
    }
}
