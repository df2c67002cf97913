package com.lanbeto;

import com.lanbeto.ads.mediation.MediationManager;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Process-wide on/off switch. com.lanbeto.Log prints nothing while it is off.
 */
public class Library {
    private static AtomicBoolean activeFlag = new AtomicBoolean(true);

    public static boolean isActive() {
        return activeFlag.get();
    }

    public static void setActive(boolean active) {
        if (active) {
            android.util.Log.i("lanbeto", "LanbeTo library state : Enabled");
        } else {
            android.util.Log.i("lanbeto", "LanbeTo library state : Disabled");
        }
        activeFlag.set(active);
        // Only enabling resumes mediation; disabling just clears the flag.
        if (active) {
            MediationManager.resume();
        }
    }
}
