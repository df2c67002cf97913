/*
 * Checked exception carrying only a message, for ad-unit failures.
 */
package com.lanbeto.ads.error;

public class AdException extends Exception {

    public AdException(String message) {
        super(message);
    }

}
