/*
 * Callback with no arguments and no result, run by Utils.runOnUi.
 */
package com.lanbeto.ads.util;

public interface Action {
    void doAction();
}
