/*
 * Process-wide singleton that holds the analytics handle and the current activity given by
 * callers, and reads a remote-config flag; both references stay null until their update methods
 * run.
 */
package com.wireguard.android.app.utils

import androidx.appcompat.app.AppCompatActivity
import com.google.firebase.analytics.FirebaseAnalytics
import com.wireguard.android.app.remoteconfig.RCFetcher

class AppManager {
    var mFirebaseAnalytics: FirebaseAnalytics? = null

    val analyticsObj: FirebaseAnalytics?
        get() = mFirebaseAnalytics

    fun updateAnalyticsObj(analytics: FirebaseAnalytics) {
        mFirebaseAnalytics = analytics
    }

    var currentActivity: AppCompatActivity? = null
        private set

    fun getActiveActivity(): AppCompatActivity? {
        return currentActivity
    }

    fun updateCurrentActivity(activity: AppCompatActivity) {
        currentActivity = activity
    }

    fun isReviewMode(): Boolean
    {
        // Review mode is on only when the remote long equals this exact constant; any other or
        // default value yields false.
        val token = RCFetcher.RC.getLong("app_review_mode")
        return token.equals(20574L)
    }


    companion object {
        val instance: AppManager = AppManager()
    }
}
