// Local replacement for the VPN servers' config API (RC app_server_generate_config_url, by default
// https://{{endpoint}}/globalApiGetConfig), which cannot be had. It answers the app's
// POST {"endpoint":"host[:port]"} with connection settings it makes: a fresh WireGuard key pair for
// the client (its private key is sent), the server's own public key, the next free tunnel address,
// the DNS and the server's IP. Plain HTTP; README says how to point the app at it.
package com.wireguard.android.configapi;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.wireguard.crypto.KeyPair;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class ConfigApiServer {
    private final HttpServer server;
    private final KeyPair serverKeys = new KeyPair();
    private int lastHost = 1;

    /** Listens on this machine's loopback address; port 0 takes a free one. */
    public ConfigApiServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
        server.createContext("/globalApiGetConfig", exchange -> {
            if (!exchange.getRequestMethod().equals("POST")) {
                reply(exchange, 404, "{}");
                return;
            }
            byte[] body = exchange.getRequestBody().readAllBytes();
            String endpoint;
            try {
                endpoint = new Gson().fromJson(new String(body, StandardCharsets.UTF_8), JsonObject.class).get("endpoint").getAsString();
            } catch (RuntimeException e) {
                reply(exchange, 400, "{}");
                return;
            }
            reply(exchange, 200, new Gson().toJson(settingsFor(endpoint)));
        });
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The key the clients' configs name for this server's peer. */
    public String getPublicKey() {
        return serverKeys.getPublicKey().toBase64();
    }

    public void close() {
        server.stop(0);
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

    private static void reply(HttpExchange exchange, int status, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Runs the server on the port given (default 8099) until the process is stopped. */
    public static void main(String[] args) throws Exception {
        ConfigApiServer server = new ConfigApiServer(args.length > 0 ? Integer.parseInt(args[0]) : 8099);
        System.out.println("config API on http://127.0.0.1:" + server.getPort() + "/globalApiGetConfig");
        Thread.currentThread().join();
    }
}
