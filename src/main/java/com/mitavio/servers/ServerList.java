/*
 * Holds one list of locations per server group; each list starts empty, and ChooseServerDialog
 * reads all three getters when building its list.
 */
package com.mitavio.servers;

import java.util.ArrayList;

/**
 * The server list of remote config key kanda_mrugam_kurippadi_v3, one list per server group.
 */
public class ServerList {
    private ArrayList<ServerLocationSet> generalServers = new ArrayList<>();
    private ArrayList<ServerLocationSet> gamingServers = new ArrayList<>();
    private ArrayList<ServerLocationSet> streamingServers = new ArrayList<>();

    public ArrayList<ServerLocationSet> getGeneralServers() {
        return generalServers;
    }

    /**
     * Only the general list has a setter; the other two change through the lists their getters
     * return.
     */
    public void setGeneralServers(ArrayList<ServerLocationSet> generalServers) {
        this.generalServers = generalServers;
    }

    public ArrayList<ServerLocationSet> getGamingServers() {
        return gamingServers;
    }

    public ArrayList<ServerLocationSet> getStreamingServers() {
        return streamingServers;
    }
}
