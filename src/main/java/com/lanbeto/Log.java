package com.lanbeto;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Wrappers over android.util.Log that print only while both this logger and Library are active.
 */
public class Log {
    /**
     * Starts enabled. AdInitializer sets it from the config's debug flag.
     */
    private static AtomicBoolean isActive = new AtomicBoolean(true);

    public static void d(String tag, String message) {
        if (isActive.get() && Library.isActive()) {
            android.util.Log.d(tag, message);
        }
    }

    public static void e(String tag, String message) {
        if (isActive.get() && Library.isActive()) {
            android.util.Log.e(tag, message);
        }
    }

    public static void i(String tag, String message) {
        if (isActive.get() && Library.isActive()) {
            android.util.Log.i(tag, message);
        }
    }

    public static void setActive(boolean active) {
        // The notice prints only on an actual change, and always through android.util.Log, even
        // while Library is inactive.
        if (isActive.get() != active) {
            if (active) {
                android.util.Log.i("lanbeto", " Log enabled ");
            } else {
                android.util.Log.i("lanbeto", " Log disabled ");
            }
        }
        isActive.set(active);
    }

    public static void w(String tag, String message) {
        if (isActive.get() && Library.isActive()) {
            android.util.Log.w(tag, message);
        }
    }
}
