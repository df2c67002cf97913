package de.blinkt.openvpn.inAppPurchase.Errors;

/**
 * Reported when billing could not answer a validity check.
 */
public class IABException extends Exception {
}
