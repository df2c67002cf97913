/*
 * Singleton that reports a fatal AdException to ErrorReporter as a message: a fixed prefix
 * followed by the exception's toString.
 */
package com.lanbeto.ads.error;

import com.lanbeto.lifecycle.ErrorReporter;

public class FatalErrorHandler {

    private static FatalErrorHandler INSTANCE = new FatalErrorHandler();

    public static FatalErrorHandler getInstance() {
        return INSTANCE;
    }

    public void onFatalError(AdException e) {
        ErrorReporter.getInstance().reportMessage("Fatal Ad Unit: " + e);
    }
}
