/*
 * Holds an amount and its currency as strings, fixed when constructed; nothing here parses or
 * checks them.
 */
package de.blinkt.openvpn.inAppPurchase.model;

public class Price {
    private final String amount;
    private final String currency;

    public Price(String amount, String currency) {
        this.amount = amount;
        this.currency = currency;
    }

    public String getAmount() {
        return amount;
    }

    public String getCurrency() {
        return currency;
    }
}
