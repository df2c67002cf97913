/*
 * Wraps another SSLSocketFactory: each createSocket variant takes its socket from the delegate and
 * passes it through configure, which enables only the suites in the comma-separated cipher string
 * and the given protocols. getDefaultCipherSuites reports that same split list, while the
 * supported suites are the delegate's.
 */
package com.torvovex;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Hands out the delegate's sockets with only the configured cipher suites (a comma-separated
 * list) and protocols enabled.
 */
public class CustomCipherFactory extends SSLSocketFactory {
    public final SSLSocketFactory delegate;
    public final String cipher;
    public final String[] protocols;

    public CustomCipherFactory(SSLSocketFactory delegate, String cipher, String[] protocols) {
        this.delegate = delegate;
        this.cipher = cipher;
        this.protocols = protocols;
    }

    public Socket configure(Socket socket) {
        // The cast holds for sockets made by an SSLSocketFactory; setEnabledCipherSuites throws
        // IllegalArgumentException for any name the socket does not support.
        SSLSocket sslSocket = (SSLSocket) socket;
        sslSocket.setEnabledCipherSuites(getDefaultCipherSuites());
        sslSocket.setEnabledProtocols(protocols);
        return sslSocket;
    }

    @Override
    public String[] getDefaultCipherSuites() {
        // The split is on commas only: "A,B" gives two names, while "A, B" gives "A" and " B" with
        // its leading space.
        return cipher.split(",");
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return delegate.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket() throws IOException {
        return configure(delegate.createSocket());
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        // The layered form wraps an already connected socket, such as one through a proxy, in TLS
        // to the given host.
        return configure(delegate.createSocket(socket, host, port, autoClose));
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return configure(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return configure(delegate.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return configure(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return configure(delegate.createSocket(address, port, localAddress, localPort));
    }
}
