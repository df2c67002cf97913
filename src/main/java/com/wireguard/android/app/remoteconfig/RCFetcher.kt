/*
 * Holds the app's single Firebase Remote Config client and refreshes it on demand. The companion's
 * initialize fills the RCValues defaults and then builds the instance, whose init registers those
 * defaults and a fetch interval. After that, RC reads values, and fetch pulls and activates new
 * ones and passes the server config list to ServerConfigManager.
 */
package com.wireguard.android.app.remoteconfig

import androidx.appcompat.app.AppCompatActivity

import com.google.firebase.FirebaseApp
import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.ktx.remoteConfig
import com.google.firebase.remoteconfig.ktx.remoteConfigSettings
import com.wireguard.android.app.interfaces.RCFetchListner
import com.wireguard.android.app.servers.ServerConfigManager

class RCFetcher(mActivity: AppCompatActivity) {

  private lateinit var remoteConfig: FirebaseRemoteConfig
  private lateinit var mActivity: AppCompatActivity

  fun fetch(action: RCFetchListner?) {
    // The listener is tied to mActivity, so it is removed once that activity stops and a late
    // result is then not delivered.
    remoteConfig.fetchAndActivate().addOnCompleteListener(this.mActivity) { task ->
      // Fetched or not, the server list is taken from the values now active.
      ServerConfigManager.updateConfig(RC.getString(RCValues.APP_SERVER_CONFIG))
      action?.run {
        if (task.isSuccessful) RCFetchSuccess()
        else RCFetchFailed()
      }
    }
  }

  fun initialize(mActivity: AppCompatActivity) {
    this.mActivity = mActivity
    FirebaseApp.initializeApp(mActivity)
    this.remoteConfig = Firebase.remoteConfig
    // 15 * 60 = 900 seconds. Fetches within that window are answered from the cache.
    val cfg = remoteConfigSettings { minimumFetchIntervalInSeconds = 15 * 60 }
    remoteConfig.setConfigSettingsAsync(cfg)
    remoteConfig.setDefaultsAsync(RCValues.getDefaults())
  }

  init { initialize(mActivity) }

  companion object {
    lateinit var instance: RCFetcher
      private set
    fun initialize(mActivity: AppCompatActivity) {
      RCValues.initialize()
      instance = RCFetcher(mActivity)
    }
    val RC: FirebaseRemoteConfig get() = instance.remoteConfig
  }

}
