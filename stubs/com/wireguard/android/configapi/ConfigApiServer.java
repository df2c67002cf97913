// Local replacement for the VPN servers' config API (RC app_server_generate_config_url, by default
// https://{{endpoint}}/globalApiGetConfig), which cannot be had. It answers the app's
// POST {"endpoint":"host[:port]"} with connection settings it makes: a fresh WireGuard key pair for
// the client (its private key is sent), the server's own public key, the next free tunnel address,
// the DNS and the server's IP. Plain HTTP; README says how to point the app at it.
package com.wireguard.android.configapi;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.wireguard.crypto.KeyPair;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

public class ConfigApiServer implements Runnable {
    private final ServerSocket socket;
    private final KeyPair serverKeys = new KeyPair();
    private int lastHost = 1;

    /** Listens on this machine's loopback address; port 0 takes a free one. */
    public ConfigApiServer(int port) throws IOException {
        socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(this, "config-api");
        thread.setDaemon(true);
        thread.start();
    }

    public int getPort() {
        return socket.getLocalPort();
    }

    /** The key the clients' configs name for this server's peer. */
    public String getPublicKey() {
        return serverKeys.getPublicKey().toBase64();
    }

    public void close() throws IOException {
        socket.close();
    }

    @Override
    public void run() {
        while (!socket.isClosed()) {
            try (Socket client = socket.accept()) {
                answer(client.getInputStream(), client.getOutputStream());
            } catch (IOException e) {
                // closed, or a client went away
            }
        }
    }

    private void answer(InputStream in, OutputStream out) throws IOException {
        String[] request = readLine(in).split(" ");
        int length = 0;
        for (String header; !(header = readLine(in)).isEmpty(); ) {
            if (header.toLowerCase(Locale.ROOT).startsWith("content-length:")) length = Integer.parseInt(header.substring(15).trim());
        }
        byte[] body = new byte[length];
        for (int read = 0; read < length; ) {
            int n = in.read(body, read, length - read);
            if (n < 0) throw new IOException("body cut short");
            read += n;
        }
        if (request.length < 2 || !request[0].equals("POST") || !request[1].endsWith("/globalApiGetConfig")) {
            reply(out, "404 Not Found", "{}");
            return;
        }
        String endpoint;
        try {
            endpoint = new Gson().fromJson(new String(body, StandardCharsets.UTF_8), JsonObject.class).get("endpoint").getAsString();
        } catch (RuntimeException e) {
            reply(out, "400 Bad Request", "{}");
            return;
        }
        reply(out, "200 OK", new Gson().toJson(settingsFor(endpoint)));
    }

    private synchronized JsonObject settingsFor(String endpoint) {
        KeyPair client = new KeyPair();
        lastHost++;
        JsonObject settings = new JsonObject();
        settings.addProperty("IP", endpoint.split(":")[0]);
        settings.addProperty("endPoint", endpoint);
        settings.addProperty("addresses", "10.66." + (lastHost / 256) + "." + (lastHost % 256) + "/32");
        settings.addProperty("dns", "10.66.0.1");
        settings.addProperty("privateKey", client.getPrivateKey().toBase64());
        settings.addProperty("publicKey", getPublicKey());
        return settings;
    }

    private static void reply(OutputStream out, String status, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        out.write(("HTTP/1.1 " + status + "\r\nContent-Type: application/json\r\nContent-Length: " + body.length
                + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        out.write(body);
        out.flush();
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b; (b = in.read()) != '\n'; ) {
            if (b < 0) throw new IOException("connection closed");
            line.write(b);
        }
        return line.toString("US-ASCII").trim();
    }

    /** Runs the server on the port given (default 8099) until the process is stopped. */
    public static void main(String[] args) throws Exception {
        ConfigApiServer server = new ConfigApiServer(args.length > 0 ? Integer.parseInt(args[0]) : 8099);
        System.out.println("config API on http://127.0.0.1:" + server.getPort() + "/globalApiGetConfig");
        Thread.currentThread().join();
    }
}
