package com.mitavio.authmonitor;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.mitavio.helper.Utils;

import de.blinkt.openvpn.Storage;
import de.blinkt.openvpn.activities.AuthMonitor;

/**
 * Ends a Play in-app licence (auth mode 555) whose term has run out.
 */
public class IABValidityChecker extends Worker {

    public IABValidityChecker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        Context context = getApplicationContext();
        Storage storage = Storage.getInstance();
        if (storage.getAuthMode() == AuthMonitor.AUTH_MODE_GOOGLE_PLAY_INAPP
                && System.currentTimeMillis() >= storage.getLicenseExpiryTime()) {
            Utils.invalidateUser(context);
            Utils.stopVpn(context);
        }
        return Result.success();
    }
}
