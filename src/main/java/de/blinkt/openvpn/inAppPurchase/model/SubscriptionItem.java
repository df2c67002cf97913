package de.blinkt.openvpn.inAppPurchase.model;

/**
 * One entry of the remote-config list available_subscription_list.
 */
public class SubscriptionItem {
    private String sku;

    public String getSku() {
        return sku;
    }
}
