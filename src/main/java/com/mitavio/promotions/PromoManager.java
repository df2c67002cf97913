package com.mitavio.promotions;

import android.content.Context;

import com.google.firebase.messaging.FirebaseMessaging;
import com.mitavio.helper.Utils;
import com.mitavio.notifications.RynNotifications;

import de.blinkt.openvpn.Configuration;
import de.blinkt.openvpn.Storage;

import java.util.Arrays;
import java.util.Map;

/**
 * Keeps the latest promotion received by push, until it expires or is cancelled.
 */
public class PromoManager {
    private static final PromoManager instance = new PromoManager();

    public static PromoManager getInstance() {
        return instance;
    }

    /** Promotions come on this device's promo topic. */
    public void subscribe(Context context) {
        if (Configuration.getRemoteConfig().getBoolean(Configuration.IS_PROMO_ENABLED)) {
            FirebaseMessaging.getInstance().subscribeToTopic(Utils.getPromoTopic(context));
        }
    }

    /** A promotion that has not expired and is not listed in remote config key promo_canceled. */
    public boolean isActivePromo(RynNotifications promo) {
        String cancelled = Configuration.getRemoteConfig().getString(Configuration.PROMO_CANCELED);
        return promo.isPromo() && !promo.isExpired()
                && (cancelled == null || !Arrays.asList(cancelled.split(",")).contains(promo.getPromoId()));
    }

    public void processNotification(RynNotifications promo) {
        Storage.getInstance().setPromoData(promo.toString());
    }

    /** A push with cancel_promo naming the kept promotion removes it. */
    public void handleCancelledPromo(Map<String, String> data) {
        RynNotifications promo = getRecentPromo();
        if (promo != null && data.get("cancel_promo") != null && data.get("cancel_promo").equals(promo.getPromoId())) {
            Storage.getInstance().setPromoData(null);
        }
    }

    public RynNotifications getRecentPromo() {
        String json = Storage.getInstance().getPromoData();
        if (json == null) return null;
        try {
            RynNotifications promo = RynNotifications.fromString(json);
            promo.setContext(Configuration.getCurrentContext());
            return isActivePromo(promo) ? promo : null;
        } catch (Exception e) {
            return null;
        }
    }

    public void lookForPromo(PromoListeners listener) {
        Utils.runOnUi(() -> {
            if (getRecentPromo() != null) listener.onHasActivePromoFound();
            else listener.onNoActivePromoFound();
        });
    }
}
