package com.lanbeto.ads.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

public class Utils {

    public static boolean isBlank(String text) {
        return text == null || text.trim().isEmpty();
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException ignored) {
        }
    }

    /**
     * The application's manifest meta-data under key, as text, or null when there is none.
     */
    public static String getMetadata(String key, Context context) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Object value = info.metaData == null ? null : info.metaData.get(key);
            return value == null ? null : String.valueOf(value);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * Runs the action now on the main thread, or posts it there from any other thread.
     */
    public static void runOnUi(Action action) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            action.doAction();
        } else {
            new Handler(Looper.getMainLooper()).post(action::doAction);
        }
    }
}
