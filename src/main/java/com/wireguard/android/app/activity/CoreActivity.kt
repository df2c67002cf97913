/*
 * Base activity that, on every creation, gets the analytics instance and registers itself and that
 * instance with AppManager. It then runs a set of app-wide helper initializations, guarded by a
 * flag shared across the whole process. onResume registers the activity again, so AppManager's
 * current activity follows whichever screen is in front.
 */
package com.wireguard.android.app.activity

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.google.firebase.analytics.FirebaseAnalytics
import com.wireguard.android.app.remoteconfig.RCFetcher
import com.wireguard.android.app.servers.EndPointHelper
import com.wireguard.android.app.utils.AppManager
import com.wireguard.android.app.utils.CustomConfig
import com.wireguard.android.app.utils.Storage
import com.wireguard.android.app.utils.VPNMonitor

open class CoreActivity : AppCompatActivity() {

    lateinit var mFirebaseAnalytics : FirebaseAnalytics

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this)
        AppManager.instance.updateCurrentActivity(this)
        AppManager.instance.updateAnalyticsObj(mFirebaseAnalytics)

        // One-time initialization of app-wide helpers
        if (isAppInitialized == false){
            // The flag is set before the initialize calls, so a later onCreate skips this block
            // even if one of those calls throws.
            isAppInitialized = true
            Storage.initialize(this)
            RCFetcher.initialize(this)
            EndPointHelper.initialize()
            CustomConfig.initialize()
            VPNMonitor.initialize(this)
        }

    }
    override fun onResume() {
        super.onResume()
        AppManager.instance.updateCurrentActivity(this)
    }

    companion object{
        var isAppInitialized : Boolean = false
    }
}
