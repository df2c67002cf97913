package com.mitavio.migration;

/**
 * Told when remote config values are ready.
 */
public interface RemoteConfigListener {
    void onValueChange();
}
