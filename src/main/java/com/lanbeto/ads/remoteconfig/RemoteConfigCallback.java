/*
 * Completion hooks for RemoteConfigManager.fetch: one for success, one for failure.
 */
package com.lanbeto.ads.remoteconfig;

public interface RemoteConfigCallback {

    void onSuccess();

    void onFailure();
}
