/*
 * Singleton facade over SessionStore's user mode; it holds no state, so reads return whatever
 * SessionStore currently stores.
 */
package com.lanbeto.ads.display;

public class UserMode {

    private static UserMode INSTANCE = new UserMode();

    public static UserMode getInstance() {
        return INSTANCE;
    }

    public void setUserMode(String userMode) {
        SessionStore.getInstance().setUserMode(userMode);
    }

    public String getUserMode() {
        return SessionStore.getInstance().getUserMode();
    }

}
