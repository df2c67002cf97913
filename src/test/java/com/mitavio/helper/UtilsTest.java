/*
 * Tests two Utils helpers: masking an address for display, and reading a URL whose server answers
 * with an error.
 */
package com.mitavio.helper;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;

/** The OpenVPN flavour's helpers. */
@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void maskingHidesEveryOctetButTheLast() {
        assertEquals("http://xx.xx.x.10", Utils.maskIPForDisplay("http://10.20.3.10"));
    }

    @Test
    public void aServerErrorWithNoBodyReadsAsEmpty() throws Exception {
        // Port 0 makes the system choose a free port, which is read back through getAddress. A
        // response length of -1 sends the 500 with no body.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        server.start();
        try {
            assertEquals("", Utils.readFromServer("http://127.0.0.1:" + server.getAddress().getPort() + "/"));
        } finally {
            server.stop(0);
        }
    }
}
