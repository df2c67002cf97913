package com.torvovex;

public enum VpnClient {
    /* Types for VpnClient */
    OPEN_VPN,
    WIREGUARD;

    private VpnClient() {
    }
}
