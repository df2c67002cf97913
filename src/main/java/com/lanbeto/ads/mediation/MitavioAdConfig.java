/*
 * Plain holder that Gson fills from the ad config JSON; MediationManager.startMediation takes the
 * version as its reporting context and walks the networks to create one ad per usable unit.
 */
package com.lanbeto.ads.mediation;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The ad config (JSON): its switches and the ad networks with their units.
 */
public class MitavioAdConfig {
    private String version;
    private boolean debugEnabled;
    private int minLibraryVersion;
    /**
     * These start empty, so a config without these keys gives empty collections rather than null
     * when Gson builds the object through the default constructor.
     */
    private Set<Integer> disabledLibraryVersion = new HashSet<>();
    private Set<String> disabledTimezones = new HashSet<>();
    private List<MitavioAdNetwork> adNetworks = new ArrayList<>();

    public String getVersion() {
        return version;
    }

    public boolean getDebugEnabled() {
        return debugEnabled;
    }

    public int getMinLibraryVersion() {
        return minLibraryVersion;
    }

    public Set<Integer> getDisabledLibraryVersion() {
        return disabledLibraryVersion;
    }

    public Set<String> getDisabledTimezones() {
        return disabledTimezones;
    }

    public List<MitavioAdNetwork> getAdNetworks() {
        return adNetworks;
    }
}
