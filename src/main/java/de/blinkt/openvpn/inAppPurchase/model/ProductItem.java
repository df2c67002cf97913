package de.blinkt.openvpn.inAppPurchase.model;

/**
 * One plan of the remote-config list ryn_iab_activation_plans; validity is in days.
 */
public class ProductItem {
    private String sku;
    private String price;
    private int validity;
    private String currency;

    public String getSku() {
        return sku;
    }

    public String getPrice() {
        return price;
    }

    public int getValidity() {
        return validity;
    }

    public String getCurrency() {
        return currency;
    }
}
