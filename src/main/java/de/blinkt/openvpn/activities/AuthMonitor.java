/*
 * Decides how to re-check the user's access from the auth mode held in the Storage singleton. Key
 * and premium-promo modes queue a one-time WorkManager job, and both share one unique work name.
 * Play subscription and in-app modes ask the subscription manager. Promoted-country mode checks
 * the country on the spot, and ads mode does nothing. Invalid or unknown modes lose access and
 * stop the VPN at once.
 */
package de.blinkt.openvpn.activities;

import android.content.Context;

import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.mitavio.authmonitor.IABValidityChecker;
import com.mitavio.authmonitor.PremiumPromoValidator;
import com.mitavio.authmonitor.SecretKeyValidator;
import com.mitavio.helper.Utils;
import com.mitavio.subscription.SubscriptionManager;

import de.blinkt.openvpn.Storage;

public class AuthMonitor {

    /**
     * Auth mode codes as stored by Storage; any value not listed here is handled like
     * AUTH_MODE_INVALID.
     */
    public static final int AUTH_MODE_INVALID = 0;
    public static final int AUTH_MODE_KEY = 222;
    public static final int AUTH_MODE_GOOGLE_PLAY_SUBSCRIPTION = 333;
    public static final int AUTH_MODE_ADS = 444;
    public static final int AUTH_MODE_GOOGLE_PLAY_INAPP = 555;
    public static final int AUTH_MODE_PROMOTED_COUNTRY = 777;
    public static final int AUTH_MODE_PREMIUM_PROMOTIONAL = 888;
    /**
     * Unique work name for every validator job, so enqueuing a new one replaces whatever job is
     * pending under it.
     */
    private static final String VALIDATOR_NAME = "RYN_AUTH_MONITOR";

    public static void startAuthMonitor(Context context) {
        Storage storage = Storage.getInstance();
        int authMode = storage.getAuthMode();
        switch (authMode) {
            case AUTH_MODE_KEY:
                validateOnce(context, getSecretKeyValidator());
                break;
            // The default branch also catches unknown codes such as 999, which get the same
            // invalidation and VPN stop as mode 0.
            case AUTH_MODE_INVALID:
            default:
                //Should not be here at all
                Utils.invalidateUser(context);
                Utils.stopVpn(context);
                break;
            // Ads mode needs no check here, so nothing is queued or changed.
            case AUTH_MODE_ADS:
                break;
            case AUTH_MODE_GOOGLE_PLAY_SUBSCRIPTION:
            case AUTH_MODE_GOOGLE_PLAY_INAPP:
                // The callback re-reads the mode when it runs, so a false result invalidates only
                // mode 333; mode 555, or a mode changed meanwhile, is left alone. It returns null
                // because the callback type expects a return value.
                SubscriptionManager.INSTANCE.checkPlayStoreSubscription(b -> {
                    if (!b && storage.getAuthMode() == AUTH_MODE_GOOGLE_PLAY_SUBSCRIPTION) {
                        Utils.invalidateUser(context);
                    }
                    return null;
                });
                break;
            case AUTH_MODE_PROMOTED_COUNTRY:
                if (Utils.isPromotedCountry(context)) {
                    // Returning here has the same effect as break, since nothing follows the
                    // switch.
                    return;
                }
                Utils.invalidateUser(context);
                Utils.stopVpn(context);
                break;
            case AUTH_MODE_PREMIUM_PROMOTIONAL:
                validateOnce(context, getPremiumPromoValidator());
                break;
        }
    }

    /**
     * Periodic form of validateOnce, using the same unique name and REPLACE policy.
     */
    private static void validatePeriodically(Context context, PeriodicWorkRequest periodicWorkRequest) {
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                VALIDATOR_NAME,
                ExistingPeriodicWorkPolicy.REPLACE,
                periodicWorkRequest);
    }

    /**
     * REPLACE cancels an existing job with the same name before enqueuing this one, so at most one
     * validator job under it is queued.
     */
    private static void validateOnce(Context context, OneTimeWorkRequest request) {
        WorkManager.getInstance(context).enqueueUniqueWork(
                VALIDATOR_NAME,
                ExistingWorkPolicy.REPLACE, //if prev exist, replace it
                request
        );
    }

    /**
     * Each builder returns a fresh request with no constraints or input data; the worker class
     * alone sets what is checked.
     */
    private static OneTimeWorkRequest getIABValidityChecker() {
        return new OneTimeWorkRequest.Builder(IABValidityChecker.class)
                .build();
    }


    private static OneTimeWorkRequest getSecretKeyValidator() {
        return new OneTimeWorkRequest.Builder(SecretKeyValidator.class)
                .build();
    }

    private static OneTimeWorkRequest getPremiumPromoValidator() {
        return new OneTimeWorkRequest.Builder(PremiumPromoValidator.class)
                .build();
    }

}
