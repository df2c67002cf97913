package com.mitavio.authmonitor;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.mitavio.helper.Utils;

import de.blinkt.openvpn.Storage;
import de.blinkt.openvpn.activities.AuthMonitor;

/**
 * Ends a key licence (auth mode 222) whose validity has run out.
 */
public class SecretKeyValidator extends Worker {

    public SecretKeyValidator(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        Context context = getApplicationContext();
        if (Storage.getInstance().getAuthMode() == AuthMonitor.AUTH_MODE_KEY && !Utils.isKeyAuthenticated(context)) {
            Utils.invalidateUser(context);
            Utils.stopVpn(context);
        }
        return Result.success();
    }
}
