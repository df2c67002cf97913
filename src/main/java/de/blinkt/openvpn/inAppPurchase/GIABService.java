/*
 * Each query first connects through SubscriptionManager, then calls the shared billing client, and
 * hands its answer to the main thread. Plan lists are JSON read from remote config.
 * querySubscriptions fills skuDetails, which launchPurchaseFlow needs, so a plan can be bought
 * only after its details were queried. clearObject drops the activity and listener, so later
 * validity answers are discarded.
 */
package de.blinkt.openvpn.inAppPurchase;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.google.gson.Gson;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.mitavio.helper.Utils;
import com.mitavio.subscription.SubscriptionManager;

import de.blinkt.openvpn.Configuration;
import de.blinkt.openvpn.activities.AuthMonitor;
import de.blinkt.openvpn.inAppPurchase.model.ProductItem;
import de.blinkt.openvpn.inAppPurchase.model.ProductList;
import de.blinkt.openvpn.inAppPurchase.model.SubscriptionItem;
import de.blinkt.openvpn.inAppPurchase.model.Validity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kotlin.Unit;

/**
 * Google Play billing for the launch and landing screens, over the billing client of
 * SubscriptionManager, which is made here on first use. Purchases are reported by that client's
 * listener.
 */
public class GIABService {
    /**
     * Milliseconds in a day; it turns a plan's validity in days into a purchase's expiry time.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;

    public enum IN_APP_ACTION {ANY}

    private Activity activity;
    private IABStatusListener listener;
    private final Map<String, SkuDetails> skuDetails = new HashMap<>();

    public GIABService(Activity activity, IABStatusListener listener) {
        this.activity = activity;
        this.listener = listener;
        // The shared client is made only when none exists yet. It gets the application context, so
        // it does not hold this activity.
        if (SubscriptionManager.INSTANCE.getBillingClient() == null) {
            SubscriptionManager.INSTANCE.create(activity.getApplicationContext());
        }
    }

    private BillingClient client() {
        return SubscriptionManager.INSTANCE.getBillingClient();
    }

    /**
     * An active subscription gives auth mode 333, an in-app plan still in its term 555; with
     * neither the validity has expired.
     */
    public void checkValidity(IN_APP_ACTION action) {
        // Subscriptions are checked first. The in-app check runs only when no subscription is
        // valid, so an active subscription wins over any in-app plan.
        SubscriptionManager.INSTANCE.connectToGoogle(connected -> {
            if (!connected) {
                report(() -> listener.onExceptionHappened("Google Play billing is not available", true));
                return Unit.INSTANCE;
            }
            client().queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build(),
                    (result, purchases) -> {
                        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                            report(() -> listener.onExceptionHappened(result.getDebugMessage(), true));
                        } else if (SubscriptionManager.INSTANCE.getValidPurchase(purchases) != null) {
                            // A subscription's Validity carries expiry 0; getValidPurchase decides
                            // which purchases count.
                            report(() -> listener.onValidityFound(new Validity(0, AuthMonitor.AUTH_MODE_GOOGLE_PLAY_SUBSCRIPTION)));
                        } else {
                            checkInAppValidity();
                        }
                    });
            return Unit.INSTANCE;
        });
    }

    /**
     * Finds the latest expiry among purchased in-app products: a purchase matching a plan's sku
     * ends at its purchase time plus the plan's days. For example, a 30-day plan bought at time T
     * ends at T + 30 * DAY, and two plans keep the later end rather than adding up.
     */
    private void checkInAppValidity() {
        client().queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(),
                (result, purchases) -> {
                    if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                        report(() -> listener.onExceptionHappened(result.getDebugMessage(), true));
                        return;
                    }
                    long expiry = 0;
                    List<ProductItem> plans = plans();
                    for (Purchase purchase : purchases) {
                        // Purchases that are not in the PURCHASED state, such as pending ones,
                        // grant nothing.
                        if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) continue;
                        for (ProductItem plan : plans) {
                            if (purchase.getProducts().contains(plan.getSku())) {
                                expiry = Math.max(expiry, purchase.getPurchaseTime() + plan.getValidity() * DAY);
                            }
                        }
                    }
                    long planExpiry = expiry;
                    // With no matching purchase the expiry stays 0, which reports as expired. A
                    // plan whose term has passed reports the same way.
                    if (planExpiry > System.currentTimeMillis()) {
                        report(() -> listener.onValidityFound(new Validity(planExpiry, AuthMonitor.AUTH_MODE_GOOGLE_PLAY_INAPP)));
                    } else {
                        report(() -> listener.onValidityExpiryFound());
                    }
                });
    }

    /**
     * Every status answer goes through here. It runs on the main thread and is dropped when
     * clearObject has removed the listener; the listener is checked when the answer runs, not when
     * the query starts.
     */
    private void report(com.mitavio.helper.Handler answer) {
        Utils.runOnUi(() -> {
            if (listener != null) answer.action();
        });
    }

    private List<ProductItem> plans() {
        // An empty value makes Gson return null, which gives an empty list. A value without
        // plans_available gives an empty list too.
        ProductList list = new Gson().fromJson(Configuration.getRemoteConfig().getString(Configuration.AVAILABLE_IN_APP_PRODUCTS), ProductList.class);
        return list == null || list.getProductList() == null ? new ArrayList<>() : list.getProductList();
    }

    /**
     * The plans of remote config key available_subscription_list.
     */
    public List<SubscriptionItem> getAvailableSubscriptions() {
        return subscriptions(Configuration.AVAILABLE_SUBSCRIPTION_LIST);
    }

    /**
     * Reads the subscriptions_available array of the JSON object under rcKey. Any failure, such as
     * an empty value or a missing array, gives an empty list.
     */
    private List<SubscriptionItem> subscriptions(String rcKey) {
        try {
            String json = JsonParser.parseString(Configuration.getRemoteConfig().getString(rcKey))
                    .getAsJsonObject().get("subscriptions_available").toString();
            return new Gson().fromJson(json, new TypeToken<List<SubscriptionItem>>() {
            }.getType());
        } catch (Exception e) {
            return new ArrayList<>();
        }
    }

    public void getFullSubDetails(List<String> skus, SubscriptionPlanListener planListener) {
        querySubscriptions(skus, details -> {
            if (details == null || details.isEmpty()) planListener.onFailure();
            else planListener.onSubUpdate(details);
        });
    }

    private interface DetailsAnswer {
        void onDetails(List<SkuDetails> details);
    }

    /**
     * The answer runs on the main thread with the details. It gets null when billing cannot
     * connect or the query's code is not OK.
     */
    private void querySubscriptions(List<String> skus, DetailsAnswer answer) {
        SubscriptionManager.INSTANCE.connectToGoogle(connected -> {
            if (!connected) {
                Utils.runOnUi(() -> answer.onDetails(null));
                return Unit.INSTANCE;
            }
            SkuDetailsParams params = SkuDetailsParams.newBuilder().setSkusList(skus).setType(BillingClient.SkuType.SUBS).build();
            client().querySkuDetailsAsync(params, (BillingResult result, List<SkuDetails> list) -> {
                // Details are cached whenever a list comes back, even if the response code is not
                // OK.
                if (list != null) {
                    for (SkuDetails details : list) skuDetails.put(details.getSku(), details);
                }
                Utils.runOnUi(() -> answer.onDetails(result.getResponseCode() == BillingClient.BillingResponseCode.OK ? list : null));
            });
            return Unit.INSTANCE;
        });
    }

    /**
     * Makes the promotional plans of remote config key ryn_promotional_subs_list purchasable too.
     */
    public void includePromotionalPlans() {
        // Querying these skus only fills skuDetails, so later purchase flows can launch them; the
        // empty callback ignores the answer.
        List<String> skus = new ArrayList<>();
        for (SubscriptionItem item : subscriptions(Configuration.PROMOTIONAL_SUBSCRIPTION_LIST)) skus.add(item.getSku());
        if (!skus.isEmpty()) querySubscriptions(skus, details -> {
        });
    }

    public void launchPurchaseFlow(String sku, String skuType) {
        SkuDetails details = skuDetails.get(sku);
        // Details come only from an earlier query. Without them, or after clearObject, the
        // purchase cannot start and the user is told to retry.
        if (details == null || activity == null) {
            Utils.hideMitavioLoader();
            Utils.showToast("Billing not ready, please try after some moments");
            return;
        }
        BillingResult result = client().launchBillingFlow(activity, BillingFlowParams.newBuilder().setSkuDetails(details).build());
        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            Utils.showToast("Failed to load billing " + result.getResponseCode());
        }
    }

    /**
     * The landing page's subscribe button: buys the named plan.
     */
    public void subscribe(String sku) {
        List<String> skus = new ArrayList<>();
        skus.add(sku);
        // The purchase flow launches whatever the query answered. After a failed query,
        // launchPurchaseFlow finds no details unless an earlier query cached them, and then shows
        // the retry toast.
        querySubscriptions(skus, details -> launchPurchaseFlow(sku, BillingClient.SkuType.SUBS));
    }

    /**
     * Buys the first plan of available_subscription_list.
     */
    public void showSubscriptionPurchaseScreen() {
        List<SubscriptionItem> items = getAvailableSubscriptions();
        if (!items.isEmpty()) subscribe(items.get(0).getSku());
    }

    public void clearObject() {
        activity = null;
        listener = null;
    }
}
