/*
 * Each checkValidity call ends in one of these. The answer arrives on the main thread, and only
 * while a listener is set.
 */
package de.blinkt.openvpn.inAppPurchase;

import de.blinkt.openvpn.inAppPurchase.model.Validity;

/**
 * The answers of GIABService.checkValidity.
 */
public interface IABStatusListener {
    void onValidityFound(Validity validity);

    void onValidityExpiryFound();

    void onExceptionHappened(String reason, boolean isRetrievalFault);
}
