package com.wireguard.android.app.servers

/**
 * One VPN server: its endpoint ("host" or "host:port") and the version of its settings.
 */
data class ServerInfo(val endpoint: String = "", val version: Int = 0)
