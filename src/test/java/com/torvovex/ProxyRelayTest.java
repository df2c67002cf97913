/*
 * Tests the local proxy, which carries UDP datagrams to a server as chunked HTTP bodies, against a
 * test server on 127.0.0.1. startProxy builds the settings, starts TorvoVex and runs the
 * ProxyService it asks for. A DatagramSocket then acts as WireGuard: it sends to the proxy port
 * and expects each datagram echoed back. echoChunks serves one connection, sending the dummy
 * packets named in the request's Cookie and echoing every later chunk. tearDown stops the proxy
 * and closes the server so the next test can bind its ports; each test also uses its own proxy
 * port.
 */
package com.torvovex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

import com.torvovex.config.DefaultConfigs;
import com.torvovex.config.DummyPacketConfig;
import com.torvovex.config.ProxyBuilder;
import com.torvovex.config.ProxySettings;
import com.torvovex.model.NetworkAddress;
import com.wireguard.android.app.remoteconfig.RCValues;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/** The local proxy relays UDP datagrams through a fake chunked HTTP download to the server. */
@RunWith(RobolectricTestRunner.class)
public class ProxyRelayTest {
    /**
     * Passed both to DummyPacketConfig and to echoChunks, which pads each dummy id to this many
     * bytes.
     */
    private static final int DUMMY_SIZE = 64;
    /**
     * Set by each test that needs a server; tearDown closes it only if it was set.
     */
    private ServerSocket server;

    @After
    public void tearDown() throws IOException {
        // Runs after every test, failed or not, so no proxy or listening socket outlives the test.
        TorvoVex.stop();
        ProxyServer.stopInstance();
        if (server != null) server.close();
    }

    @Test
    public void relaysDatagramsOverHttpDropsTheServersDummyPacketsAndClosesItsConnectionAtStop() throws Exception {
        server = new ServerSocket();
        // With a dummy packet config, the request carries ids in its Cookie header and the server
        // sends dummy chunks first. The echoes still match only if the proxy drops those chunks.
        Thread echo = relay(new ProxyBuilder().protocol("HTTP").dummyPacketConfig(new DummyPacketConfig(2, 0, DUMMY_SIZE)), 80, 15656);
        // Stopping the proxy must close its connection. That ends the server thread's blocking
        // read, so the thread finishes within the 5-second join.
        ProxyServer.stopInstance();
        echo.join(5000);
        assertFalse(echo.isAlive());
    }

    @Test
    public void aChunkTheServerCutsShortIsNotRelayed() throws Exception {
        server = new ServerSocket();
        server.setReuseAddress(true);
        // SO_REUSEADDR has to be set before bind to take effect, so a port held by an earlier
        // test's closed socket can be bound again.
        server.bind(new InetSocketAddress("127.0.0.1", 80));
        Thread cut = new Thread(() -> {
            try (Socket client = server.accept()) {
                InputStream in = client.getInputStream();
                OutputStream out = client.getOutputStream();
                while (!readLine(in).isEmpty()) ;
                out.write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n5\r\nhello\r\n".getBytes());
                String size;
                while ((size = readLine(in)).isEmpty()) ;
                in.readNBytes(Integer.parseInt(size, 16));
                // 0x14 promises 20 bytes, but only 12 are sent before the try block closes the
                // socket.
                out.write("14\r\nonly 9 of 20".getBytes()); // then the connection ends
            } catch (IOException closed) {
                // the test ended
            }
        });
        // A daemon thread, so a thread still blocked in accept cannot keep the JVM alive.
        cut.setDaemon(true);
        cut.start();
        startProxy(new ProxyBuilder().protocol("HTTP"), 15658);

        try (DatagramSocket wireGuard = new DatagramSocket()) {
            wireGuard.setSoTimeout(3000);
            wireGuard.send(new DatagramPacket(new byte[]{1, 2, 3}, 3, InetAddress.getLoopbackAddress(), 15658));
            // Neither the opening hello chunk nor the cut-short chunk may reach the client, so
            // receive must time out after 3 seconds.
            assertThrows(SocketTimeoutException.class, () -> wireGuard.receive(new DatagramPacket(new byte[4096], 4096)));
        }
    }

    @Test
    public void aRestartWithNoIntentStopsTheService() {
        ProxyService service = Robolectric.buildService(ProxyService.class).create().get();
        // With a null intent, as on a restart, the service must ask not to be restarted and stop
        // itself.
        assertEquals(Service.START_NOT_STICKY, service.onStartCommand(null, Service.START_FLAG_RETRY, 1));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void relaysDatagramsOverHttps() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        // The server's certificate and key are loaded from a PKCS12 test resource.
        try (InputStream in = getClass().getResourceAsStream("/proxy-server.p12")) {
            keyStore.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        // Only key managers are given, since the server side here checks no client certificate.
        tls.init(kmf.getKeyManagers(), null, null);
        server = tls.getServerSocketFactory().createServerSocket();
        // the app's default cipher list (remote config spl_cipher)
        RCValues.Companion.initialize();
        relay(new ProxyBuilder().protocol("HTTPS").cipher((String) RCValues.Companion.getDefaults().get(RCValues.CIPHER)), 443, 15657);
    }

    @Test
    public void builderFillsDefaultsAndNeedsAServer() {
        // Only the server address is set, so every other value asserted below is the builder's
        // default.
        ProxySettings settings = new ProxyBuilder().serverAddress(new NetworkAddress("127.0.0.1", 443)).build();
        assertEquals("HTTPS", settings.getProtocol());
        assertEquals(5656, settings.getProxyPort());
        assertEquals(30, settings.getHttpSoTimeout());
        assertEquals(10, settings.getSocketTimeOut());
        assertEquals(5, settings.getHeaderCount());
        assertEquals("TLS_RSA_WITH_AES_128_CBC_SHA", settings.getCipher());
        assertArrayEquals(new String[]{"TLSv1.3", "TLSv1.2", "TLSv1.1"}, settings.getSslMultipleProtocol());
        assertEquals(DefaultConfigs.DUMMY_PACKET_CONFIG, settings.getDummyPacketConfig());

        assertThrows(IllegalArgumentException.class, () -> new ProxyBuilder().build());
        assertThrows(IllegalArgumentException.class,
                () -> new ProxyBuilder().serverAddress(new NetworkAddress(null, 443)).build());
    }

    /** Relays two datagrams through the proxy and the stand-in server; returns the server's thread. */
    private Thread relay(ProxyBuilder builder, int serverPort, int proxyPort) throws Exception {
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress("127.0.0.1", serverPort));
        Thread echo = new Thread(this::echoChunks);
        echo.setDaemon(true);
        echo.start();
        startProxy(builder, proxyPort);

        try (DatagramSocket wireGuard = new DatagramSocket()) {
            wireGuard.setSoTimeout(10000);
            // Each datagram is sent and its echo awaited before the next one goes out. A missing
            // echo fails the test with SocketTimeoutException after 10 seconds.
            for (String payload : new String[]{"first datagram", "second datagram"}) {
                byte[] out = payload.getBytes(StandardCharsets.UTF_8);
                wireGuard.send(new DatagramPacket(out, out.length, InetAddress.getLoopbackAddress(), proxyPort));
                DatagramPacket in = new DatagramPacket(new byte[4096], 4096);
                wireGuard.receive(in);
                // The echo must equal the payload exactly, so a dummy chunk or the hello chunk
                // that got through would fail here.
                assertEquals(payload, new String(in.getData(), 0, in.getLength(), StandardCharsets.UTF_8));
            }
        }
        return echo;
    }

    /** Starts the proxy as the app does, on the given local port, for a server on this machine. */
    private static void startProxy(ProxyBuilder builder, int proxyPort) {
        ProxySettings settings = builder
                .serverAddress(new NetworkAddress("127.0.0.1", 443))
                .proxyPort(proxyPort)
                .build();
        Application app = RuntimeEnvironment.getApplication();
        TorvoVex.start(settings, app);
        // TorvoVex.start asks for the service with an intent, which Robolectric only records. The
        // test takes that intent and creates and starts the service itself.
        Intent started = shadowOf(app).getNextStartedService();
        Robolectric.buildService(ProxyService.class, started).create().startCommand(0, 1);
    }

    /**
     * A stand-in VPN server: answers the fake download with a first chunk, then with a dummy packet
     * and the last dummy packet when the request asks for them (Cookie: id;end-id), then echoes
     * each chunk.
     */
    private void echoChunks() {
        // Serves a single connection. The loop below ends only when a read or write fails, as when
        // the proxy closes the socket.
        try (Socket client = server.accept()) {
            DataInputStream in = new DataInputStream(client.getInputStream());
            OutputStream out = client.getOutputStream();
            String line;
            String[] dummyIds = {};
            // Reads headers up to the blank line. A header such as Cookie: a;b yields the dummy
            // ids a and b, one dummy chunk each.
            while (!(line = readLine(in)).isEmpty()) {
                if (line.startsWith("Cookie: ")) dummyIds = line.substring(8).split(";");
            }
            // The first chunk, hello, answers the download before any datagram is relayed.
            out.write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n5\r\nhello\r\n".getBytes());
            for (String id : dummyIds) {
                out.write((Integer.toHexString(DUMMY_SIZE) + "\r\n" + String.format("%-" + DUMMY_SIZE + "s", id) + "\r\n").getBytes());
            }
            out.flush();
            while (true) {
                line = readLine(in);
                // Blank lines are skipped, so the CRLF after a chunk is never read as a size.
                if (line.isEmpty()) continue;
                // The size line is hex: e gives a 14-byte chunk.
                byte[] chunk = new byte[Integer.parseInt(line, 16)];
                in.readFully(chunk);
                // Consumes the CRLF that ends the chunk data.
                readLine(in);
                // Echoes the chunk with the same framing: a hex size line, the data, then CRLF.
                out.write((Integer.toHexString(chunk.length) + "\r\n").getBytes());
                out.write(chunk);
                out.write("\r\n".getBytes());
                out.flush();
            }
        } catch (IOException closed) {
            // the test ended
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        // Reads single bytes up to the newline. End of stream throws instead, so callers stop
        // rather than loop.
        while ((b = in.read()) != '\n') {
            if (b < 0) throw new IOException("closed");
            line.write(b);
        }
        // trim drops the CR before the newline and any padding, so a blank line reads as empty.
        // The bytes are decoded with the platform charset.
        return line.toString().trim();
    }
}
