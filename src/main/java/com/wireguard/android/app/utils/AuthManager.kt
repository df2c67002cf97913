/*
 * Builds a device identifier and records the user account: a found account is compared with the
 * stored UID, reported to analytics when it changed, then saved and set as the Crashlytics user.
 */
package com.wireguard.android.app.utils

import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import java.util.UUID

class AuthManager {

    val isPremiumUser: Boolean
        get(): Boolean {
            return true
        }

    val account: String?
        get() {
            return null
        }

    fun uniqueId(): String {
        var id: String? = null

        // With no current activity the resolver is null; any failure here is caught and falls
        // through to the random fallback.
        try {
            id = Settings.Secure.getString(
                AppManager.instance.currentActivity?.contentResolver,
                Settings.Secure.ANDROID_ID
            )
        } catch (e: Throwable) {
            e.printStackTrace();
        }

        if (id.isNullOrBlank())
            // A fresh UUID is made on each call, so a fallback id differs between calls.
            id = UUID.randomUUID().toString()

        return Build.MANUFACTURER + "-" + Build.MODEL + "-" + id
    }

    fun updateAccount() {

        val account = account
        val previousUID = Storage.instance.getUID();

        if (account != null)
        {
            Log.i("acc_found", account)

            // Only a change from an earlier stored UID is logged; the first save emits no event.
            if(previousUID != null && account != previousUID)
            {
                val bundle = Bundle()
                bundle.putString("account", account)
                AppManager.instance.analyticsObj?.logEvent("user_detected", bundle)
            }
            Storage.instance.saveUID(account)
            Firebase.crashlytics.setUserId(account)
        }
    }

    companion object {
        val instance: AuthManager = AuthManager()
    }
}
