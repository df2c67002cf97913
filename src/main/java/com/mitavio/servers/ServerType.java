package com.mitavio.servers;

/**
 * The server groups; a location's id is its group name, "_" and its country code.
 */
public enum ServerType {
    GENERAL(ServerConfig.GENERAL_SERVER_LIST),
    GAMING(ServerConfig.GAMING_SERVER_LIST),
    STREAMING(ServerConfig.STREAMING_SERVER_LIST),
    DEBUG(ServerConfig.DEBUG_SERVER_LIST),
    ALL(ServerConfig.ALL_SERVER_LIST);

    private final String serverGroupName;

    ServerType(String serverGroupName) {
        this.serverGroupName = serverGroupName;
    }

    public String getServerGroupName() {
        return serverGroupName;
    }
}
