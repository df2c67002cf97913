/*
 * Told by ChooseServerDialog the country code of the picked location.
 */
package com.mitavio.helper;

public interface ServerChangeListener {
    void onServerChange(String selectedCountryCode);
}
