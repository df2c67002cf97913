// Stand-in for the ics-openvpn engine's ProfileManager (not served): the store of VPN profiles,
// held in memory and in the app's files (one <uuid>.vp file a profile, and the list of profiles).
// Only the members the app calls.
package de.blinkt.openvpn.core;

import android.content.Context;

import de.blinkt.openvpn.VpnProfile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps profiles in a map keyed by UUID, loaded once from the <uuid>.vp files named in a plain
 * list file. The ics-openvpn class keeps that list in shared preferences instead.
 */
public class ProfileManager {
    private static final String PROFILE_LIST = "vpnprofiles.list";
    private static ProfileManager instance;
    private final Map<String, VpnProfile> profiles = new LinkedHashMap<>();

    /** The first call loads the profiles the list names from the app's files. */
    public static synchronized ProfileManager getInstance(Context context) {
        if (instance == null) {
            instance = new ProfileManager();
            File list = new File(context.getFilesDir(), PROFILE_LIST);
            try {
                for (String uuid : list.exists() ? Files.readAllLines(list.toPath()) : List.<String>of()) {
                    try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(profileFile(context, uuid)))) {
                        instance.addProfile((VpnProfile) in.readObject());
                    }
                }
            } catch (IOException | ClassNotFoundException e) {
                VpnStatus.logException(e);
            }
        }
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
        profileFile(context, profile.getUUID().toString()).delete();
        saveProfileList(context);
    }

    public synchronized VpnProfile get(String uuid) {
        return profiles.get(uuid);
    }

    public static void saveProfile(Context context, VpnProfile profile) {
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(profileFile(context, profile.getUUID().toString())))) {
            out.writeObject(profile);
        } catch (IOException e) {
            VpnStatus.logException(e);
        }
    }

    public synchronized void saveProfileList(Context context) {
        try {
            Files.write(new File(context.getFilesDir(), PROFILE_LIST).toPath(),
                    String.join("\n", profiles.keySet()).getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            VpnStatus.logException(e);
        }
    }

    /** Marks that no profile is connected any more. */
    public static void setConntectedVpnProfileDisconnected(Context context) {
        // In this stub it reports a not-connected state to every VpnStatus listener, where the
        // ics-openvpn method only clears the stored last-connected profile.
        VpnStatus.updateState("NOPROCESS", "", ConnectionStatus.LEVEL_NOTCONNECTED, null);
    }

    private static File profileFile(Context context, String uuid) {
        return new File(context.getFilesDir(), uuid + ".vp");
    }
}
