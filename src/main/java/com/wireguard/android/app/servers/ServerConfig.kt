package com.wireguard.android.app.servers

/**
 * The server list that remote config's app_server_config holds: {"serverTag":N,"servers":[...]}.
 * A higher serverTag marks a newer list.
 */
class ServerConfig(var serverTag: Int = 0, var servers: List<ServerInfo>? = null)
