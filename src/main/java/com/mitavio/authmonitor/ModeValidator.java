package com.mitavio.authmonitor;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.mitavio.helper.Utils;

import de.blinkt.openvpn.Storage;

/**
 * Ends the licence of one auth mode once its validity, as the Authenticator reads it, has run out.
 */
abstract class ModeValidator extends Worker {
    private final int authMode;

    ModeValidator(Context context, WorkerParameters params, int authMode) {
        super(context, params);
        this.authMode = authMode;
    }

    @NonNull
    @Override
    public Result doWork() {
        Context context = getApplicationContext();
        Storage storage = Storage.getInstance();
        if (storage.getAuthMode() == authMode && !new Authenticator(storage, context).checkExistingValidity()) {
            Utils.invalidateUser(context);
            Utils.stopVpn(context);
        }
        return Result.success();
    }
}
