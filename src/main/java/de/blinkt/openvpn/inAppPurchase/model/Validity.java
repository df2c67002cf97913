/*
 * Pairs an auth mode with an expiry in epoch milliseconds. GIABService gives a subscription expiry
 * 0 and an in-app plan its computed end. Only the expiry can change later.
 */
package de.blinkt.openvpn.inAppPurchase.model;

public class Validity {
    private long expiryInMillis;
    private final int authMode;

    public Validity(long expiryInMillis, int authMode) {
        this.expiryInMillis = expiryInMillis;
        this.authMode = authMode;
    }

    public long getExpiryInMillis() {
        return expiryInMillis;
    }

    public void setExpiryInMillis(long expiryInMillis) {
        this.expiryInMillis = expiryInMillis;
    }

    public int getAuthMode() {
        return authMode;
    }
}
