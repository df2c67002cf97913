package com.mitavio.proxy;

/**
 * Stored form of remote config key sni, e.g. {"isSNIRequired":false}.
 */
public class ServerNameIndication {
    private boolean isSNIRequired;
}
