// Stand-in for the ics-openvpn engine's ProfileManager (not served): the store of VPN profiles,
// held in memory. Only the members the app calls.
package de.blinkt.openvpn.core;

import android.content.Context;

import de.blinkt.openvpn.VpnProfile;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class ProfileManager {
    private static ProfileManager instance;
    private final Map<String, VpnProfile> profiles = new LinkedHashMap<>();

    public static synchronized ProfileManager getInstance(Context context) {
        if (instance == null) instance = new ProfileManager();
        return instance;
    }

    public synchronized Collection<VpnProfile> getProfiles() {
        return profiles.values();
    }

    public synchronized void addProfile(VpnProfile profile) {
        profiles.put(profile.getUUID().toString(), profile);
    }

    public synchronized void removeProfile(Context context, VpnProfile profile) {
        profiles.remove(profile.getUUID().toString());
    }

    public synchronized VpnProfile get(String uuid) {
        return profiles.get(uuid);
    }

    public static void saveProfile(Context context, VpnProfile profile) {
    }

    public void saveProfileList(Context context) {
    }

    /** Marks that no profile is connected any more. */
    public static void setConntectedVpnProfileDisconnected(Context context) {
        VpnStatus.updateState("NOPROCESS", "", ConnectionStatus.LEVEL_NOTCONNECTED, null);
    }
}
