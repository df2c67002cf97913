package com.mitavio.authmonitor;

import android.content.Context;

import com.mitavio.helper.Utils;

import de.blinkt.openvpn.Storage;
import de.blinkt.openvpn.activities.AuthMonitor;

/**
 * Whether the stored auth mode still gives access, by the validity each mode keeps.
 */
public class Authenticator {
    private final Storage storage;
    private final Context context;

    public Authenticator(Storage storage, Context context) {
        this.storage = storage;
        this.context = context;
    }

    public boolean checkExistingValidity() {
        long now = System.currentTimeMillis();
        switch (storage.getAuthMode()) {
            case AuthMonitor.AUTH_MODE_KEY:
                return Utils.isKeyAuthenticated(context);
            case AuthMonitor.AUTH_MODE_GOOGLE_PLAY_SUBSCRIPTION:
                // Play keeps the subscription's term; AuthMonitor asks it again
                return true;
            case AuthMonitor.AUTH_MODE_ADS:
                return now < storage.getRewardedValidity();
            case AuthMonitor.AUTH_MODE_GOOGLE_PLAY_INAPP:
                return now < storage.getLicenseExpiryTime();
            case AuthMonitor.AUTH_MODE_PROMOTED_COUNTRY:
                return Utils.isPromotedCountry(context);
            case AuthMonitor.AUTH_MODE_PREMIUM_PROMOTIONAL:
                return now < storage.getPremiumPromoValidity();
            default:
                return false;
        }
    }

    /**
     * A paid mode (key, Play or premium promo) that is still valid.
     */
    public boolean isPremiumUser() {
        return Utils.isPaidUser(storage) && checkExistingValidity();
    }
}
