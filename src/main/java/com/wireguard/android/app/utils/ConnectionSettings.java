package com.wireguard.android.app.utils;

/**
 * The config API's answer for one server (Gson reads the JSON keys into these fields): the client's
 * interface (addresses, dns, privateKey), the server's key and IP, and the endpoint it was made for.
 */
public class ConnectionSettings {
    public String IP;
    public String endPoint;
    public String addresses;
    public String dns;
    public String privateKey;
    public String publicKey;

    public String getIP() {
        return IP;
    }

    public String getPublicKey() {
        return publicKey;
    }
}
