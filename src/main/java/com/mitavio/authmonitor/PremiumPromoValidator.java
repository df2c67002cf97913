package com.mitavio.authmonitor;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.mitavio.helper.Utils;

import de.blinkt.openvpn.Storage;
import de.blinkt.openvpn.activities.AuthMonitor;

/**
 * Ends a premium promotion (auth mode 888) whose validity has run out.
 */
public class PremiumPromoValidator extends Worker {

    public PremiumPromoValidator(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        Context context = getApplicationContext();
        Storage storage = Storage.getInstance();
        if (storage.getAuthMode() == AuthMonitor.AUTH_MODE_PREMIUM_PROMOTIONAL
                && System.currentTimeMillis() >= storage.getPremiumPromoValidity()) {
            Utils.invalidateUser(context);
            Utils.stopVpn(context);
        }
        return Result.success();
    }
}
