package com.wireguard.android

import com.google.android.gms.ads.RequestConfiguration
import com.lanbeto.ads.AdInitializer
import com.lanbeto.lifecycle.LanbeToConfiguration
import com.lanbeto.lifecycle.LanbetoLifeCycleListener
import de.blinkt.openvpn.Configuration

/**
 * The app's Application: the start-up the app's parts need before any screen.
 */
class Application : android.app.Application() {

    override fun onCreate() {
        super.onCreate()
        // the ad layer: its context and activity tracking, then the ad SDKs, which boot its config
        LanbeToConfiguration.getInstance().setApplication(this)
        LanbetoLifeCycleListener.register(this)
        AdInitializer.initialize(this, RequestConfiguration.Builder().build())
        // the OpenVPN flavour's context until its first screen
        Configuration.setContext(this)
    }
}
