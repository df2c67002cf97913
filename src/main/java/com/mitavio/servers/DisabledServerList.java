package com.mitavio.servers;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Remote config key configForDisabledRegion: the general servers used instead in the listed time
 * zones.
 */
public class DisabledServerList {
    private ArrayList<String> timezones = new ArrayList<>();
    private ArrayList<ServerLocationSet> generalServers = new ArrayList<>();

    public Collection<String> getTimezones() {
        return timezones;
    }

    public ArrayList<ServerLocationSet> getGeneralServers() {
        return generalServers;
    }
}
