package com.wireguard.android

import com.facebook.FacebookSdk
import com.google.android.gms.ads.RequestConfiguration
import com.google.firebase.FirebaseApp
import com.lanbeto.ads.AdInitializer
import com.lanbeto.lifecycle.LanbeToConfiguration
import com.lanbeto.lifecycle.LanbetoLifeCycleListener
import de.blinkt.openvpn.Configuration

/**
 * The app's Application: the start-up the app's parts need before any screen.
 */
class Application : android.app.Application(), androidx.work.Configuration.Provider {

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
}
