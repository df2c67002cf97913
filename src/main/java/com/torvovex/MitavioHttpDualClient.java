/*
 * Splits one HttpClient role across two connections: writes go to upstream, reads come from
 * downstream, and connect and close act on both, upstream first.
 */
package com.torvovex;

import java.io.IOException;
import java.util.Map;

/**
 * Carries the tunnel over two fake downloads: one connection takes the client's chunks up,
 * the other brings the server's chunks down.
 */
public class MitavioHttpDualClient implements HttpClient {
    public final HttpClient upstream;
    public final HttpClient downstream;

    public MitavioHttpDualClient(String ip) throws IOException {
        this(new MitavioHttpClient(ip), new MitavioHttpClient(ip));
    }

    public MitavioHttpDualClient(HttpClient upstream, HttpClient downstream) {
        this.upstream = upstream;
        this.downstream = downstream;
    }

    @Override
    public void connect(Map<String, String> headers) throws IOException {
        // Both get the same headers; if upstream's connect throws, downstream is never connected.
        upstream.connect(headers);
        downstream.connect(headers);
    }

    @Override
    public byte[] readBytes() throws IOException {
        return downstream.readBytes();
    }

    @Override
    public void writeBytes(byte[] data, int length) throws IOException {
        upstream.writeBytes(data, length);
    }

    @Override
    public void close() {
        upstream.close();
        downstream.close();
    }
}
