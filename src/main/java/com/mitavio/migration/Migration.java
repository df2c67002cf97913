package com.mitavio.migration;

import android.content.Context;

import de.blinkt.openvpn.Configuration;
import de.blinkt.openvpn.Storage;

/**
 * The VPN profiles are made again when the app's profile version is newer than the one they were
 * made with.
 */
public class Migration {
    private static final String PROFILE_VERSION = "profile_version";
    private final Storage storage = Storage.getInstance();

    public Migration(Context context) {
    }

    public boolean isProfileMigrationRequired() {
        return Integer.parseInt(storage.getCustom(PROFILE_VERSION, "0")) < Configuration.PROFILE_VERSION;
    }

    public void profileMigrationCompleted() {
        storage.setCustom(PROFILE_VERSION, String.valueOf(Configuration.PROFILE_VERSION));
    }
}
