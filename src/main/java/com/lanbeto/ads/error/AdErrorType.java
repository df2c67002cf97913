/*
 * Fixed set of ad error categories used to classify failures.
 */
package com.lanbeto.ads.error;

public enum AdErrorType {
    NO_FIIL,
    NETWORK,
    FATAL,
    TOO_FREQUENT
}
