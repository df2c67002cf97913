/*
 * Persists app state (timestamps, counters, a device UID, cached JSON and the selected server) in
 * one private SharedPreferences file, reached through the shared instance. initialize must run
 * first, because the preferences and the single editor it creates are lateinit and every method
 * uses them. Each write goes through that one editor and is then flushed by doSave. Objects are
 * stored as Gson JSON strings. Most readers turn a parse failure into null or an empty ServerInfo
 * instead of throwing.
 */
package com.wireguard.android.app.utils

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import com.google.gson.Gson
import com.wireguard.android.app.servers.ServerConfig
import com.wireguard.android.app.servers.ServerInfo
import com.wireguard.android.backend.Tunnel
import org.json.JSONObject

class Storage {
    /**
     * Set only by initialize; any access before that throws UninitializedPropertyAccessException.
     */
    lateinit var sharedPreferences: SharedPreferences
    lateinit var editor: SharedPreferences.Editor
    private val exTxt = Regex("[^0-9]")

    /**
     * Matches any character outside ASCII letters and digits; generateUID replaces each match with
     * a hyphen.
     */
    val reTxt = Regex("[^A-Za-z0-9]")

    var gson: Gson = Gson()

    /**
     * Save the first time app installed_on for calculating install duration
     */
    fun registerApplication() {
        // A stored 0 means no value yet, so only the first call records a time and later calls
        // change nothing.
        if (sharedPreferences.getLong("APP_FIRST_RUN_ON", 0) == 0.toLong()) {
            editor.putLong("APP_FIRST_RUN_ON", System.currentTimeMillis())
            doSave()
        }
    }

    fun contactLastSynced(): Long {
        return sharedPreferences.getLong("SP_IS_APP_SYNCED_CONTACTS", 0.toLong())
    }

    fun setContactSyncedOn(duration: Long) {
        editor.putLong("SP_IS_APP_SYNCED_CONTACTS", duration)
        doSave()
    }

    fun appFirstRunOn(): Long {
        // Registers on demand, so after this the stored value is the current time or an earlier
        // one, never 0.
        if (sharedPreferences.getLong(
                "APP_FIRST_RUN_ON",
                0
            ) == 0L
        ) {
            this.registerApplication()
        }

        return sharedPreferences.getLong("APP_FIRST_RUN_ON", 0.toLong())
    }

    fun appInstalledDuration(): Long {
        if (this.appFirstRunOn() == 0L) {
            return 0
        }

        // Whole minutes since first run, truncated; e.g. 150000 ms elapsed gives 150000 / 60000 =
        // 2.
        return (System.currentTimeMillis() - this.appFirstRunOn()) / (1000 * 60)
    }

    fun setLastActiveSession() {
        editor.putLong("APP_LAST_ACTIVE_SESSION_TIME", System.currentTimeMillis())
        doSave()
    }

    fun getLastActiveSession(): Long {
        return sharedPreferences.getLong("APP_LAST_ACTIVE_SESSION_TIME", 0.toLong())
    }

    fun getAppFirstOpenTime(): Long {
        return sharedPreferences.getLong("APP_FIRST_OPEN", 0.toLong())
    }


    fun getReviewAskedTime(): Long {
        return sharedPreferences.getLong("APP_REVIEW_ASKED", 0.toLong())
    }

    fun setReviewAskedTime(time: Long) {
        editor.putLong("APP_REVIEW_ASKED", time)
        doSave()
    }

    fun setAppFirstOpenTime() {
        // Write-once: a time that is already stored is kept.
        if (getAppFirstOpenTime() != 0L) {
            return
        }

        editor.putLong("APP_FIRST_OPEN", System.currentTimeMillis())
        doSave()
    }

    fun setLocalInfoApiData(jsonString: String) {
        try {
            // The parsed value is discarded; the call only gates the write, because a thrown parse
            // error skips storing and is swallowed.
            gson.fromJson<JSONObject>(jsonString, JsonObjectTypeToken().type)
            editor.putString("IP_API_DATA", jsonString)
            doSave()
        } catch (e: Throwable) {
        }
    }

    fun getLocalInfoApiData(): JSONObject? {
        val data = sharedPreferences.getString("IP_API_DATA", null)
            ?: return null

        return try {
            // Stored text that is not valid JSON yields null.
            JSONObject(data)
        } catch (e: Throwable) {
            null
        }
    }

    fun countConnectionAttemptCount(state: Tunnel.State) {
        // Only DOWN states count; each such call raises the stored total by one, starting from 0.
        if (state == Tunnel.State.DOWN) {
            editor.putLong(
                "SP_APP_CONNECT_ATTEMPT_COUNT",
                sharedPreferences.getLong("SP_APP_CONNECT_ATTEMPT_COUNT", 0) + 1
            )
            doSave()
        }
    }

    fun doSave() {
        // apply queues the editor's pending changes for a background write, and commit then writes
        // them synchronously; commit's boolean result is ignored.
        editor.apply()
        editor.commit()
    }

    fun getUID(): String? {
        return sharedPreferences.getString("APP_USE_UID", null)
    }

    fun saveUID(uid: String) {
        editor.putString("APP_USE_UID", uid)
        doSave()
    }

    /**
     * Generates and saves UUID for device if there is no such an UID Generated
     * @return Unique UID for every app instance
     */
    @SuppressLint("HardwareIds")
    fun generateUID(): String {
        var uid = getUID()
        if (uid == null) {
            // Lowercases first, then replaces each non-alphanumeric character; e.g. "AB:cd_1"
            // becomes "ab-cd-1".
            uid = reTxt.replace(AuthManager.instance.uniqueId().lowercase(), "-")
            saveUID(uid)
        }

        // Non-null here, since uid was either read from storage or just assigned.
        Log.i("generateUID/", uid!!)
        return uid
    }

    // SERVER CONFIG HANDLING
    fun getSelectedEndPointIP(): String {
        return getSelectedServerInfo().endpoint.split(":").first()
    }

    fun saveSelectedServerInfo(endpoint: ServerInfo) {
        editor.putString("SP_SELECTED_ENDPOINT", gson.toJson(endpoint))
        doSave()
    }

    fun getSelectedServerInfo(): ServerInfo {
        return try {
            gson.fromJson(
                sharedPreferences.getString("SP_SELECTED_ENDPOINT", "").toString(),
                ServerInfo::class.java
            )
        } catch (e: Throwable) {
            // Any parse failure falls back to an empty endpoint with 0.
            ServerInfo("", 0)
        }
    }

    fun setConnectionSettings(settings: ConnectionSettings?) {
        editor.putString("SP_SELECTED_ENDPOINT_SETTINGS", gson.toJson(settings))
        doSave()
    }

    fun getConnectionSettings(): ConnectionSettings? {
        return try {
            gson.fromJson(
                sharedPreferences.getString(
                    "SP_SELECTED_ENDPOINT_SETTINGS",
                    ""
                ).toString(), ConnectionSettings::class.java
            )
        } catch (e: Throwable) {
            null
        }
    }

    fun resetEndPoint() {
        saveSelectedServerInfo(ServerInfo("", 0))
        // Settings are replaced by an empty JSON object instead of being removed.
        editor.putString("SP_SELECTED_ENDPOINT_SETTINGS", "{}")
        doSave()
    }

    fun readCurrentServerConfig(): ServerConfig? {
        return try {
            gson.fromJson(
                sharedPreferences.getString(
                    "SERVER_CONFIG_CURRENT",
                    ""
                ).toString(), ServerConfig::class.java
            )
        } catch (e: Throwable) {
            null
        }
    }

    fun saveCurrentServerConfig(config: ServerConfig) {
        editor.putString("SERVER_CONFIG_CURRENT", gson.toJson(config))
        doSave()
    }

    fun saveCurrentServerConfig(config: String) {
        // Stored without validation; readCurrentServerConfig returns null if the text does not
        // parse.
        editor.putString("SERVER_CONFIG_CURRENT", config)
        doSave()
    }

    // AD MANAGEMENT
    fun updateAdCache() {
        editor.putLong("AD_CACHE_SESSION", System.currentTimeMillis())
        doSave()
    }

    fun validateAdCache(expireMinute: Long): Boolean {
        val lastUpdate = sharedPreferences.getLong("AD_CACHE_SESSION", 0)

        // True until expireMinute minutes after the last updateAdCache; e.g. updated at T with 5
        // minutes, valid while now < T + 300000 ms.
        return (System.currentTimeMillis() < lastUpdate + ((60 * 1000) * expireMinute))
    }


    fun initialize(mActivity: AppCompatActivity) {
        // Opens the private preferences file and creates the one editor that every write reuses.
        sharedPreferences = mActivity.getSharedPreferences("s_p_l_v_p_n", Context.MODE_PRIVATE)
        editor = sharedPreferences.edit()
    }

    companion object {
        /**
         * One shared instance; the companion initialize only forwards to it.
         */
        val instance: Storage = Storage()
        fun initialize(mActivity: AppCompatActivity) {
            Storage.instance.initialize(mActivity)
        }
    }
}
