/*
 * Fallbacks that ProxyBuilder.build() writes into the settings when a value is missing, empty or
 * below the minimum given here.
 */
package com.torvovex.config;

public class DefaultConfigs {
    public final static int PROXY_PORT = 5656;
    public final static String HTTP_HEADER = "";
    public final static int HEADER_COUNT = 5;
    /**
     * In constructor order this is iterations 0, delay 200 and packetSize 0.
     */
    public final static DummyPacketConfig DUMMY_PACKET_CONFIG = new DummyPacketConfig(0, 200, 0);
    public final static int SOCKET_TIME_OUT = 10;
    public final static int HTTP_SO_TIMEOUT = 30;
    public final static String CIPHER = "TLS_RSA_WITH_AES_128_CBC_SHA";
    public final static String[] SSL_MULTIPLE_PROTOCOL = {"TLSv1.3", "TLSv1.2", "TLSv1.1"};
    public final static String PROTOCOL = "HTTPS";
}
