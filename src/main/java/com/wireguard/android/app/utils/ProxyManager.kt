/*
 * Decides whether a proxy should be on: a remote-config flag wins outright, otherwise the device's
 * default time zone id or a remote-config country string is matched against lists parsed from
 * another remote-config JSON value. get() builds those lists with Gson and isEnabled() calls it
 * only when the flag is off.
 */
package com.wireguard.android.app.utils

import android.util.Log
import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.wireguard.android.app.remoteconfig.RCFetcher
import com.wireguard.android.app.remoteconfig.RCValues
import java.util.TimeZone

class ProxyManager {

    var timezones = arrayOf<String>()
    var countries = arrayOf<String>()

    companion object {
        var gson = Gson()

        fun get() : ProxyManager {
            return try {
                var type = object: TypeToken<ProxyManager>() {}.type
                // Any failure while parsing is sent to Crashlytics and replaced by an instance
                // with empty lists, so isEnabled then returns false.
                return Gson().fromJson(RCFetcher.RC.getString(RCValues.PROXY_ENABLE_AREAS), type)
            } catch (e: Throwable) {
                Firebase.crashlytics.recordException(e)
                ProxyManager()
            }
        }

        fun isEnabled() : Boolean {

            if(RCFetcher.RC.getBoolean(RCValues.PROXY_ENABLE)) {
                Log.i("ProxyManager", "enabled in RC")
                return true
            }

            var proxy = ProxyManager.get()

            Log.i("ProxyManager", proxy.timezones.joinToString(" , "))
            Log.i("ProxyManager", TimeZone.getDefault().id)
            Log.i("ProxyManager", proxy.countries.joinToString(" , "))
            Log.i("ProxyManager", RCFetcher.RC.getString(RCValues.FIREBASE_LOCALE_COUNTRY))



            var enable = false
            // The time zone is checked first, so the country match only decides when the default
            // id, such as "Europe/Paris", is not listed.
            if(proxy.timezones.contains(TimeZone.getDefault().id)) {
                enable = true
                Log.i("ProxyManager", "is in timezone")
            } else if(proxy.countries.contains(RCFetcher.RC.getString(RCValues.FIREBASE_LOCALE_COUNTRY))) {
                enable = true
                Log.i("ProxyManager", "is in country")
            }



            return enable
        }
    }

}
