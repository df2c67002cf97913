/*
 * A serializable ip and port pair; the fields are public and mutable, and the getters just read
 * them.
 */
package com.torvovex.model;

import java.io.Serializable;

public class NetworkAddress implements Serializable {
    public String ip;
    public int port;

    public NetworkAddress(String ip, int port) {
        this.ip = ip;
        this.port = port;
    }

    public String getIp() {
        return ip;
    }

    public int getPort() {
        return port;
    }
}
