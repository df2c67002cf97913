/*
 * Holds the parsed server list and picks or checks servers from it. getInstance loads the
 * persisted config from Storage the first time it finds none in memory. updateConfig parses a JSON
 * string and replaces the held config when none is loaded or the incoming serverTag is higher. It
 * persists the config only in the second case. The selection methods and validate all read that
 * same shared config.
 */
package com.wireguard.android.app.servers

import android.util.Log
import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import com.google.gson.Gson
import com.wireguard.android.app.utils.Storage

class ServerConfigManager {
    /**
     * Null until getInstance loads it from storage or updateConfig installs one.
     */
    private var serverConfig: ServerConfig? = null
    private var gson: Gson = Gson()


    /**
     * Returns null when no config or no server list is loaded.
     */
    fun getRandomServer(): ServerInfo? {
        return serverConfig?.servers?.random()
    }

    /**
     * With fewer than two servers, excluded itself is returned. Otherwise every server equal to
     * excluded is left out before picking.
     */
    fun getRandomServerExceptThisIfPossible(excluded: ServerInfo): ServerInfo? {
        // Returns null only when no config is loaded.
        if (serverConfig != null) {
            if (serverConfig?.servers!!.size < 2) {
                return excluded
            }
            val otherServers = ArrayList<ServerInfo>()
            for (server in serverConfig?.servers!!) {
                if (!server.equals(excluded)) {
                    otherServers.add(server)
                }
            }
            // Example: servers [A, B, A] with excluded A leave otherServers as [B], so B is
            // returned.
            return otherServers.random()
        }
        return null
    }

    fun getTag(): Int? {
        return serverConfig?.serverTag
    }

    /**
     * A match needs both the same endpoint and the same version, and the caller's own object is
     * returned. With no loaded list it returns null without touching storage. With a list but no
     * match, it first clears the stored endpoint and then returns null.
     */
    fun validate(selectedServer: ServerInfo): ServerInfo? {
        serverConfig?.servers?.let {
            for (server in it) {
                if (server.endpoint.equals(selectedServer.endpoint) && server.version == selectedServer.version) {
                    Log.i(TAG, "valid selected server")
                    return selectedServer
                }
            }
        } ?: run {
            return null
        }
        Storage.instance.resetEndPoint()
        Log.i(TAG, "Invalid server selected")
        return null
    }

    companion object {
        /**
         * Created eagerly with an empty config; getInstance fills it on first access.
         */
        private var instance: ServerConfigManager = ServerConfigManager()
        var TAG = "SERVER/MANAGER"
        fun getInstance(): ServerConfigManager {
            if (instance.serverConfig == null) {
                instance.serverConfig = Storage.instance.readCurrentServerConfig()
            }
            return instance
        }

        /**
         * Exceptions from parsing, comparing or saving are recorded to Crashlytics and not passed
         * on to the caller.
         */
        fun updateConfig(config: String) {
            try {
                instance.gson = Gson()
                val updateConfig = instance.gson.fromJson(config, ServerConfig::class.java)
                // A reply without a servers list is rejected, and the held config is kept.
                if (updateConfig?.servers == null) {
                    Log.i(TAG, " Critical error ")
                    return
                }
                Log.i(TAG,config)
                Log.i(TAG,instance.gson.toJson(updateConfig))
                // On a first load the new config is held in memory only and is not written to
                // storage here.
                if (instance?.serverConfig == null) {
                    instance?.serverConfig = updateConfig
                    Log.i(TAG, "server tag : ${updateConfig?.serverTag} fresh install")
                } else if (updateConfig?.serverTag!! > instance?.serverConfig?.serverTag!!) {
                    val oldTag = instance?.serverConfig?.serverTag
                    instance?.serverConfig = updateConfig
                    Storage.instance.saveCurrentServerConfig(config.trim())
                    Log.i(TAG, "server tag updated : ${updateConfig?.serverTag} [old : ${oldTag}]")
                } else {
                    Log.i(TAG, "server tag : ${instance?.serverConfig?.serverTag ?: "None"}")
                }
            } catch (ex: Throwable) {
                Firebase.crashlytics.recordException(ex)
                ex.printStackTrace()
            }
        }
    }
}
