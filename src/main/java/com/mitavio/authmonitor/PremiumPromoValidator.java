package com.mitavio.authmonitor;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.WorkerParameters;

import de.blinkt.openvpn.activities.AuthMonitor;

/**
 * Ends a premium promotion (auth mode 888) whose validity has run out.
 */
public class PremiumPromoValidator extends ModeValidator {

    public PremiumPromoValidator(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params, AuthMonitor.AUTH_MODE_PREMIUM_PROMOTIONAL);
    }
}
