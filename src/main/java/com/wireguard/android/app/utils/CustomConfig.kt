/*
 * Turns the stored connection settings into a WireGuard Config. generateConfig checks the selected
 * server against the saved settings, picks the endpoint (local proxy or server) and passes the
 * keys, addresses and DNS to build. build writes INI-style peer and interface lines and parses
 * them. initialize must run first, since instance is lateinit.
 */
package com.wireguard.android.app.utils

import android.util.Log
import com.torvovex.ProxyServer
import com.wireguard.android.app.remoteconfig.RCFetcher
import com.wireguard.android.app.remoteconfig.RCValues
import com.wireguard.android.app.servers.ServerConfigManager
import com.wireguard.config.BadConfigException
import com.wireguard.config.Config
import com.wireguard.config.Interface
import com.wireguard.config.Peer

class CustomConfig private constructor() {

    @Throws(BadConfigException::class)
    fun build(endPoint: String, publicKey: String, addresses: String, dns: String, privateKey: String, excludedApps: String): Config?
    {
        val builder = Config.Builder()
        // The peer routes all IPv4 traffic through the tunnel and sends a keepalive every 10
        // seconds.
        var body = "AllowedIPs = 0.0.0.0/0\nEndpoint = " + endPoint + "\nPersistentKeepalive = 10\nPublicKey = " + publicKey

        // The list holds one text block, so each loop runs once; split gives the key = value lines
        // the parsers expect.
        for (configPart in mutableListOf(body)) {
            builder.addPeer(Peer.parse(configPart.split("\n")))
        }


        // A malformed value makes parsing throw BadConfigException, which propagates to the
        // caller.
        body = "Address = " + addresses + "\nDNS = " + dns + "\nListenPort = 51820\nPrivateKey = " + privateKey + "\nExcludedApplications = " + excludedApps
        for (configPart in mutableListOf(body)) {
            val interfaceObj = Interface.parse(configPart.split("\n"))
            Log.i("EXCLUDED", interfaceObj.excludedApplications.toString())
            builder.setInterface(interfaceObj)
        }

        return builder.build()
    }

    companion object {
        lateinit var instance: CustomConfig
        const val DEF_CONFIG_NAME = "SPL_VPN"
        private const val SPL_EXCLUDE_APPS = "com.koduvally.app23,com.android.billingclient,com.google.android.apps.ads.admob,com.google.android.apps.adwords,com.google.android.apps.adwords,com.google.android.ext.services,com.google.android.ext.shared,com.google.android.gm,com.google.android.gms,com.google.android.gm.location.history,com.google.android.gsf,com.google.android.play.games,com.google.android.partnersetup"
        
        fun generateConfig(): Config? {
            val serverConfigManager = ServerConfigManager.getInstance()
            val serverToConnect = serverConfigManager.validate(Storage.instance.getSelectedServerInfo())
            val savedSettings = Storage.instance.getConnectionSettings()

            var finalEndPoint: String = ""


            // Saved settings are used only when they belong to the validated server; endpoints
            // compare case-insensitively, and any mismatch or null returns null.
            if(serverToConnect != null && savedSettings != null && serverToConnect.endpoint.equals(savedSettings.endPoint, ignoreCase = true)) {

                if(ProxyManager.isEnabled())
                    // The remote port is a double truncated to Int, so 8080.0 gives host:8080.
                    finalEndPoint = "${ProxyServer.getLocalHost()}:${RCFetcher.RC.getDouble(RCValues.PROXY_LOCAL_PORT).toInt()}"
                else
                    finalEndPoint = savedSettings.endPoint

                return instance.build(finalEndPoint, savedSettings.getPublicKey(), savedSettings.addresses, savedSettings.dns, savedSettings.privateKey, SPL_EXCLUDE_APPS)

            }

            return null

        }



        fun initialize()
        {
            instance = CustomConfig()
        }
    }


}
