/*
 * Keeps the VPN server catalogue and the user's server choice in Storage key/value entries.
 * buildConfig and updateConfig store an encoded server list, an alternative list for disabled
 * regions, a debug server string and a numeric version tag. getFullServerList decodes and parses
 * the stored list on every call, swaps in the disabled-region general servers when the device time
 * zone is listed, and gives each set a group-prefixed id. The choice is stored as such an id.
 * selectDefaultServer and selectPreferredOrDefault set it, getSelectedServerLocationSet resolves
 * it, and randomServer picks one ip:port from the resolved set.
 */
package com.mitavio.servers;

import com.amazonaws.util.StringUtils;
import com.google.android.gms.common.util.Strings;
import com.google.gson.Gson;
import com.mitavio.analytics.Events;
import com.mitavio.helper.Utils;

import de.blinkt.openvpn.Configuration;
import de.blinkt.openvpn.Helper;
import de.blinkt.openvpn.Server;
import de.blinkt.openvpn.Storage;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.TimeZone;

public class ServerConfig {

    public static final String ALL_SERVER_LIST = "all";
    public static final String GENERAL_SERVER_LIST = "general";
    public static final String GAMING_SERVER_LIST = "gaming";
    public static final String STREAMING_SERVER_LIST = "streaming";
    public static final String DEBUG_SERVER_LIST = "debug";

    /**
     * Created lazily on the first getInstance call and shared after that.
     */
    private static ServerConfig serverConfig;

    private static final String SELECTED_SERVER_ID = "selected_server_location_id";
    private static final String CURRENT_SERVER_TAG = "current_server_tag";
    private static final String SELECTED_DEBUG_SERVER = "selected_debug_server";

    public static ServerConfig getInstance() {
        if (serverConfig == null) {
            serverConfig = new ServerConfig();
        }
        return serverConfig;
    }

    /**
     * False when the stored list is missing or fails to decode or parse, because getFullServerList
     * then returns null.
     */
    public static boolean isValid() {
        return getInstance().getFullServerList() != null;
    }

    /**
     * Returns true only if the decoded value is strictly greater than the stored tag, which is 0
     * when none is stored. With stored 12, an incoming "13" gives true, "12" gives false, and
     * unparseable input gives false.
     */
    public boolean isLatestServer(String serverValue) {
        long currentServerTag = getCurrentServerTag();
        long newServerTag;
        try {
            newServerTag = Long.parseLong(Helper.doubleDecoder(serverValue).trim());
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println(Utils.class + "server version parse error: " + e.getLocalizedMessage());
            return false;
        }
        return newServerTag > currentServerTag;
    }

    /**
     * A blank value is only logged and reported with a toast. Otherwise the list is stored first
     * because selectDefaultServer reads it back, then the debug servers, the tag and a shared copy
     * are written. An exception after the first step leaves the earlier writes in place.
     */
    public void buildConfig(String encryptedValue, String debugServers, String serverTag, String disabledRegionConfig) {
        try {
            if (!StringUtils.isBlank(encryptedValue)) {
                setFullServerList(encryptedValue, disabledRegionConfig);
                selectDefaultServer();
                setDebugServers(debugServers);
                setCurrentServerTag(serverTag);
                saveServersInfo(encryptedValue);
            } else {
                Events.logInvalidRcValueException("kanda_mrugam_kurippadi_v3", "Encrypted string is empty or null");
                Utils.showToast("Server List is unavailable, please contact customer care");
            }
        } catch (Exception e) {
            Events.logInvalidRcValueException("kanda_mrugam_kurippadi_v3", e.getLocalizedMessage());
            Utils.showToast("Server List is unavailable, please contact customer care");
        }
    }

    private void saveServersInfo(String encryptedValue) {
        //put encryptedValue
        Storage.saveSharedGeneralServers(encryptedValue);
    }

    /**
     * Only non-blank values replace stored ones. The disabled-region config is written only
     * together with the list. The current choice is kept when it still resolves.
     */
    public void updateConfig(String encryptedValue, String debugServers, String serverTag, String disabledRegionConfig) {
        if (!StringUtils.isBlank(encryptedValue)) {
            setFullServerList(encryptedValue, disabledRegionConfig);
        }
        if (!StringUtils.isBlank(debugServers)) {
            setDebugServers(debugServers);
        }
        if (!StringUtils.isBlank(serverTag)) {
            setCurrentServerTag(serverTag);
        }
        selectPreferredOrDefault();
    }

    private void setFullServerList(String servers, String disableRegionServers) {
        // Both values are stored still encoded; decoding happens on each read in
        // getFullServerList.
        Storage.getInstance().writeKeysToFile("configForDisabledRegion", disableRegionServers);
        Storage.getInstance().writeKeysToFile("kanda_mrugam_kurippadi_v3", servers);
    }

    /**
     * Returns null if the main list fails to decode or parse. Failures in the disabled-region step
     * are ignored, and the list then keeps its own general servers.
     */
    public ServerList getFullServerList() {
        ServerList serverList = null;
        try {
            String config = Helper.doubleDecoder(Storage.getInstance().readKeyFromFile("kanda_mrugam_kurippadi_v3"));
            serverList = new Gson().fromJson(config, ServerList.class);
        } catch (Exception e) {
            e.printStackTrace();
            return serverList;
        }

        try {
            DisabledServerList disabledList;
            // The disabled-region config is first read as encoded text; if that fails, the stored
            // text is parsed as plain JSON.
            try {
                    String disabledRegionConfig = Helper.doubleDecoder(Storage.getInstance().readKeyFromFile("configForDisabledRegion"));
                    disabledList = new Gson().fromJson(disabledRegionConfig, DisabledServerList.class);
                } catch (Throwable e) {
                    String disabledRegionConfig = Storage.getInstance().readKeyFromFile("configForDisabledRegion");
                    disabledList = new Gson().fromJson(disabledRegionConfig, DisabledServerList.class);
                }
            // The match is on the device's default time zone id, e.g. a listed "Asia/Tehran".
            if (disabledList.getTimezones().contains(TimeZone.getDefault().getID())) {
                serverList.setGeneralServers(disabledList.getGeneralServers());
            }
        } catch (Throwable ignored) {
        }

        try {
            // The ids are set on the list's own objects, so serverList carries them. A null group
            // throws, is caught here, and leaves the later groups without new ids.
            updateID(serverList.getGeneralServers(), ServerType.GENERAL.getServerGroupName());
            updateID(serverList.getGamingServers(), ServerType.GAMING.getServerGroupName());
            updateID(serverList.getStreamingServers(), ServerType.STREAMING.getServerGroupName());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return serverList;
    }

    // to make id unique
    private ArrayList<ServerLocationSet> updateID(ArrayList<ServerLocationSet> serverLocationSets, String groupName) {
        // Each id becomes group name + "_" + country code, so the same country in two groups gets
        // distinct ids.
        ArrayList<ServerLocationSet> locationSets = new ArrayList<>();
        for (ServerLocationSet serverLocationSet : serverLocationSets) {
            serverLocationSet.setId(groupName + "_" + serverLocationSet.getCountryCode());
            locationSets.add(serverLocationSet);
        }
        return locationSets;
    }

    private void setCurrentServerTag(String tag) {
        Storage.getInstance().writeKeysToFile(CURRENT_SERVER_TAG, tag);
    }

    /**
     * Returns 0 when the tag is missing, blank, or does not decode to a number.
     */
    public long getCurrentServerTag() {
        long currentTag = 0L;
        try {
            String storedTag = Storage.getInstance().readKeyFromFile(CURRENT_SERVER_TAG);
            if (Strings.isEmptyOrWhitespace(storedTag)) {
                return currentTag;
            }
            String tagValue = Helper.doubleDecoder(storedTag);
            return Long.parseLong(tagValue.trim());
        } catch (Exception e) {
            return currentTag;
        }
    }

    public ServerLocationSet getDebugServers() {
        String debugServers = Storage.getInstance().readKeyFromFile(DEBUG_SERVER_LIST);
        ArrayList<String> protocols = new ArrayList<>();
        protocols.add(Configuration.getRemoteConfig().getString("debug_protocol"));
        protocols.add(Configuration.getRemoteConfig().getString("debug_ssl_protocol"));
        protocols.add(Configuration.getRemoteConfig().getString("debug_cipher"));
        String countryCode = "DEBUG_SERVER";
        // The id follows the group_country pattern so getSelectedServerLocationSet can match it
        // like any other set.
        String id = ServerType.DEBUG.getServerGroupName() + "_" + countryCode;
        return new ServerLocationSet(id, countryCode, false, protocols, debugServers);
    }

    private void setDebugServers(String serverValue) {
        Storage.getInstance().writeKeysToFile(DEBUG_SERVER_LIST, serverValue);
    }

    public String getServerType() {
        String serverId = Storage.getInstance().readKeyFromFile(SELECTED_SERVER_ID);
        // Returns the text before the first '_' of the stored id, e.g. "abc_DE" gives "abc".
        return serverId.split("_")[0];
    }

    public void setSelectedServerID(String serverID) {
        Storage.getInstance().writeKeysToFile(SELECTED_SERVER_ID, serverID);
    }

    public String getSelectedServerID() {
        return Storage.getInstance().readKeyFromFile(SELECTED_SERVER_ID);
    }

    public void setSelectedDebugServer(String selectedDebugServer) {
        Storage.getInstance().writeKeysToFile(SELECTED_DEBUG_SERVER, selectedDebugServer);
    }

    /**
     * The stored string serves as id, country code and ip list, with no protocols; returns null if
     * reading throws.
     */
    public ServerLocationSet getSelectedDebugServer() {
        ServerLocationSet serverLocationSet = null;
        try {
            String debugServer = Storage.getInstance().readKeyFromFile(SELECTED_DEBUG_SERVER);
            serverLocationSet = new ServerLocationSet(debugServer, debugServer, false, new ArrayList<String>(), debugServer);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return serverLocationSet;
    }

    /**
     * In debug mode the debug selection is returned directly. Otherwise the debug set, then the
     * general, gaming and streaming sets are scanned for the stored id, and null is returned when
     * none matches.
     */
    public ServerLocationSet getSelectedServerLocationSet() {
        if (Utils.isDebugMode()) {
            return getSelectedDebugServer();
        }
        ServerList serverList = getFullServerList();
        ArrayList<ServerLocationSet> locationSets = new ArrayList<>();
        locationSets.add(getDebugServers());
        locationSets.addAll(serverList.getGeneralServers());
        locationSets.addAll(serverList.getGamingServers());
        locationSets.addAll(serverList.getStreamingServers());
        for (ServerLocationSet locationSet : locationSets) {
            if (locationSet.getId().equals(getSelectedServerID())) {
                return locationSet;
            }
        }
        return null;
    }

    // Keeps the user's selected server if it still exists, otherwise selects the default server
    private void selectPreferredOrDefault() {
        if (getFullServerList() == null) {
            return; // no server configuration found
        }
        // Null also results when the stored id names a country no longer in the list, which
        // triggers a new default choice.
        if (getSelectedServerLocationSet() == null) {
            selectDefaultServer();
        }
    }

    /**
     * Priority runs: the automatic entry (the last one if several), then a random non-premium
     * general set, then a random premium one. The final line is reached only when the general list
     * is empty, where nextInt(0) throws IllegalArgumentException.
     */
    public void selectDefaultServer() {
        ArrayList<ServerLocationSet> general = new ArrayList<>();
        ArrayList<ServerLocationSet> premium = new ArrayList<>();
        ServerLocationSet automaticLocation = null;
        if (getFullServerList() == null) {
            return;
        }
        ArrayList<ServerLocationSet> generalLocation = getFullServerList().getGeneralServers();
        for (ServerLocationSet serverLocationSet : generalLocation) {
            if (serverLocationSet.getCountryCode().equals(ServerSelectionManager.COUNTRY_CODE_AUTOMATIC)) {
                automaticLocation = serverLocationSet;
            }
            if (serverLocationSet.isPremiumServer()) {
                premium.add(serverLocationSet);
            } else {
                general.add(serverLocationSet);
            }
        }
        if (automaticLocation != null) {
            setSelectedServerID(automaticLocation.getId());
            return;
        }
        Random randomizer = new Random();
        if (general.size() > 0) {
            setSelectedServerID(general.get(randomizer.nextInt(general.size())).getId());
            return;
        }

        if (premium.size() > 0) {
            setSelectedServerID(premium.get(randomizer.nextInt(premium.size())).getId());
            return;
        }
        setSelectedServerID(generalLocation.get(randomizer.nextInt(generalLocation.size())).getId());
    }

    public Server randomServer() {
        ServerLocationSet locationSet = getSelectedServerLocationSet();
        String servers = locationSet.getIpListString();
        List<Server> serverList = new ArrayList<>();
        String serverArray[] = servers.split(",");
        for (String ipPort : serverArray) {
            String[] pair = ipPort.trim().split(":");
            if (pair.length == 2) {
                serverList.add(new Server(pair[0], pair[1]));
            }
        }
        // When no entry is valid, size 0 reaches randomNumber and the call throws.
        return serverList.get(randomNumber(serverList.size()));
    }

    private int randomNumber(int size) {
        // With fixed IP enabled and a public IP stored, the index comes from the IP's hash, so the
        // same IP keeps picking the same server; otherwise the index is uniformly random.
        if (Utils.isFixedIPEnabled() && !StringUtils.isBlank(Storage.getInstance().getPublicIP())) {
            return Math.abs(Storage.getInstance().getPublicIP().hashCode()) % size;
        } else {
            return new Random().nextInt(size);
        }
    }
}
