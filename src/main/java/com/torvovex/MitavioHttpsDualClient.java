/*
 * The same split as its parent, with both connections made by MitavioHttpsClient to the same ip;
 * TLS setup exceptions from the constructor pass through.
 */
package com.torvovex;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

/** The two-connection client of {@link MitavioHttpDualClient} over TLS. */
public class MitavioHttpsDualClient extends MitavioHttpDualClient {
    public MitavioHttpsDualClient(String ip) throws IOException, KeyManagementException, NoSuchAlgorithmException {
        super(new MitavioHttpsClient(ip), new MitavioHttpsClient(ip));
    }
}
