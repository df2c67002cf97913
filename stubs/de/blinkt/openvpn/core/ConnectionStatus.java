// Stand-in for the ics-openvpn engine's ConnectionStatus: the levels a connection goes through.
package de.blinkt.openvpn.core;

public enum ConnectionStatus {
    LEVEL_CONNECTED,
    LEVEL_CONNECTING_NO_SERVER_REPLY_YET,
    LEVEL_START,
    LEVEL_AUTH_FAILED,
    LEVEL_NONETWORK,
    LEVEL_NOTCONNECTED,
    UNKNOWN_LEVEL
}
