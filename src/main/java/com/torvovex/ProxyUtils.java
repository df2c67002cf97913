/*
 * Provides a random host label for generated headers, and a reader that skips an HTTP header
 * block.
 */
package com.torvovex;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

public class ProxyUtils {
    public static String getRandomHost() {
        StringBuilder builder = new StringBuilder();

        Random random = new Random();
        // Builds exactly nine characters, each picked from the 24-letter alphabet by flooring
        // nextFloat times 24 to an index from 0 to 23.
        while (builder.length() < 9) {
            int index = (int) (random.nextFloat() * "abcdefghijklmnopqrstuvwz".length());
            builder.append("abcdefghijklmnopqrstuvwz".charAt(index));
        }
        return builder.toString();
    }

    /**
     * Consumes bytes up to and including the empty line that ends the headers. For "HTTP/1.1 200
     * OK" then CRLF CRLF, the first LF resets the line, the lone CR is kept, and the next LF stops
     * the read.
     */
    public static void readHeaders(InputStream inputStream) throws IOException {
        byte[] headerLine = new byte[1024];
        int lineLength = 0;

        while(true) {
            int next = inputStream.read();
            if (next == -1) throw new EOFException("The server ended the stream in its headers");
            byte current = (byte)next;
            if (current == 10) {
                // an empty line (optionally just "\r") ends the header block
                if (lineLength == 0 || (lineLength == 1 && headerLine[0] == 13)) {
                    break;
                }

                lineLength = 0;
                continue;
            }

            headerLine[lineLength++] = current;

        }

    }
}
