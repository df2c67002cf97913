/*
 * Launch screen that runs the shared CoreActivity setup, shows its layout, logs a launch event,
 * hands screen logic to LaunchActivityController and subscribes to the alerts messaging topic.
 * Each resume builds a fresh anchored banner placement and shows it in the layout's banner
 * container.
 */
package com.wireguard.android.app.activity

import android.os.Bundle
import botX.mod.m.ModHook
import com.lanbeto.ads.banner.BannerView
import com.lanbeto.ads.display.BannerPlacementBuilder
import com.lanbeto.ads.display.DisplayManager
import com.facebook.appevents.AppEventsLogger
import com.google.firebase.messaging.FirebaseMessaging
import com.wireguard.android.R
import com.wireguard.android.app.controller.LaunchActivityController

class LaunchActivity : CoreActivity() {

    lateinit var launchActivityController : LaunchActivityController

    override fun onCreate(savedInstanceState: Bundle?) {
        ModHook.get(this)
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_launch)

        AppEventsLogger.newLogger(this).logEvent("app launched")

        launchActivityController = LaunchActivityController(this)
        launchActivityController.setup()
        FirebaseMessaging.getInstance().subscribeToTopic("alerts").addOnSuccessListener {

        }
    }

    override fun onResume() {
        super.onResume()

        val returningBanner = BannerPlacementBuilder().name("launch_banner").activity(this).size("ANCHORED").refreshRateInSeconds(10)
            .build()
        // The container comes from the layout set in onCreate, and every resume requests a new
        // placement that refreshes every 10 seconds.
        DisplayManager.getInstance().showBannerAd(returningBanner,findViewById<BannerView>(R.id.bannerContainer))

    }

}
