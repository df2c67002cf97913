// Stand-in for AdMob (Google Mobile Ads SDK, not served in a usable version): an ad service, not rebuilt.
package com.google.android.gms.ads;

public class AdError {
    private final String message;

    public AdError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
