package com.wireguard.android

import com.google.android.gms.ads.RequestConfiguration
import com.google.firebase.FirebaseApp
import com.lanbeto.ads.AdInitializer
import com.lanbeto.lifecycle.LanbeToConfiguration
import com.lanbeto.lifecycle.LanbetoLifeCycleListener

/**
 * The app's Application: the start-up the app's parts need before any screen.
 */
class Application : android.app.Application() {

    override fun onCreate() {
        super.onCreate()
        // the default Firebase app (placeholder project values in res/values/firebase.xml)
        FirebaseApp.initializeApp(this)
        // the ad layer: its context and activity tracking, then the ad SDKs, which boot its config
        LanbeToConfiguration.getInstance().setApplication(this)
        LanbetoLifeCycleListener.register(this)
        AdInitializer.initialize(this, RequestConfiguration.Builder().build())
    }
}
