/*
 * Client choice stored in ProxySettings; build() gives it no default.
 */
package com.torvovex;

public enum VpnClient {
    OPEN_VPN,
    WIREGUARD;
}
