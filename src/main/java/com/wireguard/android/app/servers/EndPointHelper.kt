/*
 * Supplies a server endpoint to an EndpointHandler. It reuses the stored selection when that still
 * matches the saved connection settings, and otherwise fetches a fresh configuration for a
 * randomly chosen server. getEndPoint makes the match check and hands any mismatch to newEndPoint.
 * newEndPoint posts the config request to a worker thread, parses the JSON reply into
 * ConnectionSettings, then returns to the main looper to store the server and settings and notify
 * the callback. The shared instance has to be created through initialize before it is read.
 */
package com.wireguard.android.app.servers

import android.os.Handler
import android.os.Looper
import android.util.Log
import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.torvovex.model.NetworkAddress
import com.wireguard.android.app.interfaces.EndpointHandler
import com.wireguard.android.app.remoteconfig.RCFetcher
import com.wireguard.android.app.remoteconfig.RCValues
import com.wireguard.android.app.utils.ConnectionSettings
import com.wireguard.android.app.utils.Storage
import com.wireguard.android.app.utils.WebApis
import com.wireguard.android.backend.GoBackend
import java.security.Security
import org.conscrypt.Conscrypt
import org.json.JSONObject

class EndPointHelper {
    private var gson: Gson = Gson()

    /**
     * Only the host part before the first colon is used, so an endpoint "host:51820" puts "host"
     * in place of the {{endpoint}} placeholder of the remote-config URL template.
     */
    private fun apiUrlForConfig(server: ServerInfo): String {
        val endpoint = server.endpoint
        val host = endpoint.split(":").first()
        val url = RCFetcher.RC.getString(RCValues.APP_CONFIG_GENERATE_API_URL)
        return url.replace("{{endpoint}}", host)
    }

    /**
     * The stored server is reused only when its endpoint is non-blank and equals, ignoring case,
     * the addresses field of the saved settings. A blank endpoint, missing settings or a mismatch
     * all lead to a new endpoint.
     */
    fun getEndPoint(callback: EndpointHandler) {
        var savedSelectedServer = Storage.instance.getSelectedServerInfo()
        if (savedSelectedServer.endpoint.isNotBlank()) {
            val connectionSettingsInfo = Storage.instance.getConnectionSettings()
            if (connectionSettingsInfo != null) {
                if (savedSelectedServer.endpoint.equals(connectionSettingsInfo.addresses, true)) {
                    callback.endpointReady(savedSelectedServer.endpoint)
                    return
                }
            }
        }
        newEndPoint(callback)
    }

    fun newEndPoint(callback: EndpointHandler) {
        val randomServer = ServerConfigManager.getInstance().getRandomServer()
        // When a proxy is configured, its server address is pointed at the chosen server on port
        // 443 before any config request is made.
        GoBackend.proxySettings?.let {
            Log.d("sui", "ip ${randomServer?.endpoint}")
            it.setServerAddress(NetworkAddress(randomServer?.endpoint, 443))
        }
        // The worker thread writes this and the main-thread runnable reads it. It stays null if
        // the request or parsing throws, and null turns into endpointFailed.
        var returnConfig: ConnectionSettings? = null
        if (randomServer != null) {
            if (randomServer.endpoint.isNotBlank()) {
                // Position 1 makes Conscrypt the most preferred security provider.
                Security.insertProviderAt(Conscrypt.newProvider(), 1)
                var thread = Thread(Runnable {
                    try {
                        val urlParameters = JSONObject()
                        urlParameters.put("endpoint", randomServer.endpoint)
                        var response = WebApis.doPost(apiUrlForConfig(randomServer), urlParameters)
                        response = response?.trim()
                        Log.i("wgConfig", " config : ${response?.length} chars")
                        returnConfig =
                            gson.fromJson<ConnectionSettings>(response, object : TypeToken<ConnectionSettings>() {}.type)
                    } catch (ex: Throwable) {
                        // Any failure, network or JSON, is only recorded and logged here;
                        // returnConfig stays null so the main-thread step reports the failure.
                        Firebase.crashlytics.recordException(ex)
                        ex.printStackTrace()
                    }

                    // Storage writes and callbacks run on the main thread, after the network work
                    // has finished.
                    Handler(Looper.getMainLooper()).post(Runnable {
                        if (returnConfig == null) {
                            callback.endpointFailed()
                            return@Runnable
                        } else {
                            // The server is stored first, then the settings carrying that server's
                            // endpoint, and success is reported only after both writes.
                            Storage.instance.saveSelectedServerInfo(randomServer)
                            returnConfig?.endPoint = randomServer.endpoint
                            Storage.instance.setConnectionSettings(returnConfig!!)
                            callback.endpointReady(randomServer.endpoint)
                        }
                    })
                })

                // start the thread
                thread.start()
            }
            else callback.endpointFailed()
        }
        else callback.endpointFailed()
    }

    companion object {
        /**
         * Set only by initialize; reading it earlier throws UninitializedPropertyAccessException.
         */
        lateinit var instance: EndPointHelper

        fun initialize() {
            instance = EndPointHelper()
        }
    }
}
