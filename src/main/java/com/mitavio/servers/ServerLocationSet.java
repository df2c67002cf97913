/*
 * One server location, built whole by its constructor; only the id can be replaced afterwards, and
 * the rest is read through getters.
 */
package com.mitavio.servers;

import java.util.ArrayList;

/**
 * One server location of the remote-config server list. ipListString is "host:port,host:port".
 */
public class ServerLocationSet {
    private String id;
    /**
     * Also used to find a flag drawable and a display country name, so it is expected as a
     * two-letter country code like US.
     */
    private String countryCode;
    private boolean premium;
    private ArrayList<String> protocols = new ArrayList<>();
    private String ipListString;

    public ServerLocationSet(String id, String countryCode, boolean premium, ArrayList<String> protocols, String ipListString) {
        this.id = id;
        this.countryCode = countryCode;
        this.premium = premium;
        this.protocols = protocols;
        this.ipListString = ipListString;
    }

    public String getId() {
        return id;
    }

    /**
     * A new id changes what ChooseServerDialog stores as the selected server.
     */
    public void setId(String id) {
        this.id = id;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public boolean isPremiumServer() {
        return premium;
    }

    public String getIpListString() {
        return ipListString;
    }
}
