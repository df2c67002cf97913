/*
 * Host and port pair, compared and hashed on both strings so it can key hash collections, and
 * printed as host:port.
 */
package de.blinkt.openvpn;

public class Server {
    public String host;
    public String port;

    public Server(String host, String port) {
        this.host = host;
        this.port = port;
    }

    @Override
    public int hashCode() {
        return host.hashCode() + port.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        Server s = (Server) obj;
        return s.host.equals(this.host) && s.port.equals(this.port);
    }

    @Override
    public String toString() {
        return host + ":" + port;
    }
}
