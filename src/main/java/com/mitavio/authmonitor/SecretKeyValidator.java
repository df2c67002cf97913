package com.mitavio.authmonitor;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.WorkerParameters;

import de.blinkt.openvpn.activities.AuthMonitor;

/**
 * Ends a key licence (auth mode 222) whose validity has run out.
 */
public class SecretKeyValidator extends ModeValidator {

    public SecretKeyValidator(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params, AuthMonitor.AUTH_MODE_KEY);
    }
}
