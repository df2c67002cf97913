/*
 * Carries datagrams over one HTTP connection, with chunked framing in both directions. The
 * constructor, or a subclass, opens the socket. connect must run next: it sends the request and
 * consumes the response headers before readBytes or writeBytes are used. Each write becomes one
 * chunk and each read returns one chunk's payload, so packet boundaries survive the stream.
 */
package com.torvovex;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.AbstractMap;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class MitavioHttpClient implements HttpClient {

    public Socket socket;
    public InputStream fromServer;
    public OutputStream toServer;
    public boolean firstTime = true;

    /**
     * Leaves the socket unset for subclasses that create and connect their own.
     */
    public MitavioHttpClient() {
    }

    public MitavioHttpClient(String ip) throws IOException  {

        this.socket = new Socket();
        InetSocketAddress socketAddress = new InetSocketAddress(ip, 80);
        socket.setKeepAlive(true);
        // Both timeouts come from the settings in seconds and are converted to milliseconds. The
        // read timeout bounds each blocking read on the stream.
        socket.setSoTimeout(ProxyService.getProxySettings().getHttpSoTimeout()*1000);
        this.socket.connect(socketAddress, ProxyService.getProxySettings().getSocketTimeOut()*1000);
    }

    @Override
    public void connect(Map<String,String> dummyPacketHeaders) throws IOException {
        this.toServer = this.socket.getOutputStream();
        // Autoflush is off, so nothing reaches the server until the explicit flush after the blank
        // lines.
        PrintWriter toServer = new PrintWriter(this.toServer, false);
        toServer.println("GET / HTTP/1.1");
        HeaderGenerator headerGenerator = new HeaderGenerator(ProxyService.getProxySettings().getHttpHeader(),ProxyService.getProxySettings().getHeaderCount());
        writeHeaders(toServer, headerGenerator.getHeaders());
        writeHeaders(toServer,dummyPacketHeaders.entrySet());
        Set<Map.Entry<String, String>> hashSet = new HashSet<>();
        hashSet.add(new AbstractMap.SimpleEntry<>("vpn_client", "wireguard"));
        writeHeaders(toServer, hashSet);
        toServer.println();
        toServer.println();
        toServer.flush();

        try{
            this.fromServer = socket.getInputStream();
        }catch(Exception e){
            e.printStackTrace();
        }
        // Skips the server's status line and headers, leaving the stream at the first chunk.
        ProxyUtils.readHeaders(this.fromServer);


    }

    @Override
    public byte[] readBytes() throws IOException {
        InputStream inputStream = this.fromServer;
        byte[] chunkSizeBytes = new byte[10];
        int chunkSizeLength = 0;

        while(true) {
            int next = inputStream.read();
            if (next == -1) throw new EOFException("The server ended the stream");
            byte current = (byte)next;
            // A CR ends the hex size line, and the following read drops the LF. For example, "1a"
            // followed by CRLF gives a 26-byte chunk.
            if (current == 13) {
                inputStream.read();
                String count = new String(Arrays.copyOf(chunkSizeBytes, chunkSizeLength));
                int chunkSize = Integer.parseInt(count, 16);
                byte[] buffer = new byte[chunkSize];

                // The bulk read may return fewer bytes than requested, so the rest is filled one
                // byte at a time from where it stopped.
                for(int position = this.fromServer.read(buffer); position < chunkSize; ++position) {
                    int octet = this.fromServer.read();
                    if (octet == -1) throw new EOFException("The server ended the stream in a chunk");
                    buffer[position] = (byte)octet;
                }

                // Skips the CRLF that follows each chunk's data.
                this.fromServer.read();
                this.fromServer.read();
                // The first chunk after connect is never returned; the recursion reads the next
                // one instead.
                if (firstTime) {
                    firstTime = false;
                    return readBytes();
                }
                return buffer;
            }

            chunkSizeBytes[chunkSizeLength++] = current;
        }
    }

    public synchronized void write(byte[] buffer, Integer count) throws IOException {
        this.write(buffer, count, true);
    }

    /**
     * Synchronized so that the header, data and trailer of one chunk never interleave with another
     * writer's chunk.
     */
    public synchronized void write(byte[] buffer, Integer count, boolean flush) throws IOException {
        // The count is written in lowercase hex: 148 bytes gives "94" then CRLF.
        String chunkHeader = Integer.toHexString(count) + "\r\n";
        this.toServer.write(chunkHeader.getBytes());
        this.toServer.write(buffer, 0, count);
        this.toServer.write("\r\n".getBytes());
        if (flush) {
            this.toServer.flush();
        }
    }

    @Override
    public void writeBytes(byte[] data, int length) throws IOException {
        this.write(data, length);
    }

    @Override
    public void close() {
        try {
            socket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public final void writeHeaders(PrintWriter writeTo, Set<Map.Entry<String, String>> headers) {
        Iterator<Map.Entry<String, String>> iterator = headers.iterator();

        while(iterator.hasNext()) {
            Map.Entry<String, String> httpHeader = iterator.next();
            writeTo.println(String.format("%s: %s", httpHeader.getKey(), httpHeader.getValue()));
        }

    }
}
