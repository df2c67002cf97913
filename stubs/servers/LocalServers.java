// Stand-in for the servers the OpenVPN flavour needs and that cannot be had here, on this machine
// over plain HTTP: the S3 bucket of the remote config (RCFetcher, path-style GET /bucket/key,
// served from files of a folder) and the key verification server (remote config key s4_verifyUrl,
// POST /verify), which refuses every key. In a served file LOCAL_SERVER stands for this server's
// address. It also stands in for the ad library's config servers (com.lanbeto, GET of any path
// ending .config), answering with ad-config.json of this folder in the form the library reads
// from them (base64 of base64 of the JSON). The app reaches it through its settings: the stored
// S3 endpoint (RCFetcher.S3_ENDPOINT), the stored ad config endpoint
// (HttpConfigSource.CONFIG_ENDPOINT) and the remote config value s4_verifyUrl.
package servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

public class LocalServers {
    /** The ad config, read from the project's folder as the tests and the start run there. */
    private static final File AD_CONFIG = new File("stubs/servers/ad-config.json");
    private final HttpServer server;

    /** Serves the files of the folder root on a free port of 127.0.0.1. */
    public LocalServers(File root) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/verify", exchange -> answer(exchange, 403, "This key is not valid."));
        server.createContext("/", exchange -> {
            if (exchange.getRequestURI().getPath().endsWith(".config")) {
                Base64.Encoder base64 = Base64.getEncoder();
                answer(exchange, 200, base64.encodeToString(base64.encode(Files.readAllBytes(AD_CONFIG.toPath()))));
                return;
            }
            File file = new File(root, exchange.getRequestURI().getPath());
            if (!exchange.getRequestMethod().equals("GET") || !file.isFile()) {
                answer(exchange, 404, "NoSuchKey");
                return;
            }
            answer(exchange, 200, new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)
                    .replace("LOCAL_SERVER", address()));
        });
        server.start();
    }

    public String address() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
