package com.mitavio.external;

import android.app.Activity;

import com.facebook.FacebookSdk;

/**
 * Starts the Facebook SDK's event logging for the landing screen, as the TV launch screen does.
 */
public class ExternalLibrary {

    public ExternalLibrary(Activity activity) {
    }

    public void initializeLib() {
        FacebookSdk.setAutoInitEnabled(true);
        FacebookSdk.setAutoLogAppEventsEnabled(true);
        FacebookSdk.fullyInitialize();
    }
}
