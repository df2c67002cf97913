package com.torvovex;

import java.io.IOException;
import java.util.Map;

public interface HttpClient {
    void connect(Map<String,String> headers) throws IOException;

    byte[] readBytes() throws IOException;

    void writeBytes(byte[] data, int length) throws IOException;

    /** Closes the connection to the server, which ends a read or write under way on it. */
    void close();
}
