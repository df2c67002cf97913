/*
 * Receives the answer to getFullSubDetails: either the queried plans' details, or a failure when
 * there are none.
 */
package de.blinkt.openvpn.inAppPurchase;

import com.android.billingclient.api.SkuDetails;

import java.util.List;

public interface SubscriptionPlanListener {
    void onSubUpdate(List<SkuDetails> skuDetailsList);

    void onFailure();
}
