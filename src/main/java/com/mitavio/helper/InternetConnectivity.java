/*
 * A bound service whose AIDL stub answers reachability checks: isOnline starts a new thread that
 * tries each sample URL in turn and broadcasts whether any of them answered with HTTP 200.
 */
package com.mitavio.helper;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import de.blinkt.openvpn.kempa.IinternetConnectivity;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Checks whether the internet is reachable by fetching sample files (comma-separated URLs) and
 * broadcasts the answer as Utils.BROADCAST_INTERNET_STATUS.
 */
public class InternetConnectivity extends Service {

    private final IinternetConnectivity.Stub binder = new IinternetConnectivity.Stub() {
        @Override
        public void isOnline(String sampleFiles) {
            // The check gets its own thread, so a same-process caller on the main thread is not
            // held up by network I/O; the result arrives only as a broadcast.
            new Thread(() -> Utils.broadCastInternetStatus(InternetConnectivity.this, reachesAny(sampleFiles))).start();
        }
    };

    private static boolean reachesAny(String sampleFiles) {
        // The first 200 ends the loop with true; a malformed URL, timeout, exception or other
        // status moves on to the next sample, and false follows when none succeed.
        for (String sample : sampleFiles.split(",")) {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(sample.trim()).openConnection();
                connection.setConnectTimeout(5000);
                if (connection.getResponseCode() == 200) return true;
            } catch (Exception ignored) {
            }
        }
        return false;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
