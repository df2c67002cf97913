package com.mitavio.authmonitor;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.WorkerParameters;

import de.blinkt.openvpn.activities.AuthMonitor;

/**
 * Ends a Play in-app licence (auth mode 555) whose term has run out.
 */
public class IABValidityChecker extends ModeValidator {

    public IABValidityChecker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params, AuthMonitor.AUTH_MODE_GOOGLE_PLAY_INAPP);
    }
}
