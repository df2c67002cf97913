/*
 * Wraps HttpURLConnection for one call. The caller sets the method and headers, then execute opens
 * a connection, writes an optional UTF-8 body, and reads the status and body text into an
 * HttpResponse. Headers keep insertion order, and a repeated name replaces its earlier value.
 */
package com.lanbeto.ads.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One HTTP call; execute throws when the server cannot be reached.
 */
public class HttpRequest {
    public static final String METHOD_GET = "GET";
    public static final String METHOD_POST = "POST";

    private final String url;
    private String method = METHOD_GET;
    private final Map<String, String> headers = new LinkedHashMap<>();

    public HttpRequest(String url) {
        this.url = url;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public void addHeader(String name, String value) {
        headers.put(name, value);
    }

    /**
     * Sends body (none when null) and reads the whole answer, error answers included.
     */
    public HttpResponse execute(String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            // Ten seconds for connecting and for each read, so a server that does not answer ends
            // in an IOException instead of blocking the thread.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setRequestMethod(method);
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            if (body != null) {
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = connection.getResponseCode();
            // A status of 400 or more carries its body on the error stream, where getInputStream
            // would throw. The error stream can be null, which is why the check below is needed.
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            if (in != null) {
                try (InputStream stream = in) {
                    byte[] buffer = new byte[8192];
                    // read returns -1 only at end of stream, and never 0 with this non-empty
                    // buffer, so the loop stops only when the whole answer has been copied.
                    for (int n; (n = stream.read(buffer)) > 0; ) text.write(buffer, 0, n);
                }
            }
            return new HttpResponse(status, text.toString("UTF-8"));
        } finally {
            // Runs in finally, so the connection is released even when writing or reading throws.
            connection.disconnect();
        }
    }
}
