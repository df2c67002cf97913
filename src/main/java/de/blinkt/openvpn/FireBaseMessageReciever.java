/*
 * Receives Firebase Cloud Messaging callbacks and turns data payloads into app actions. A payload
 * the notification helper can handle is displayed, promos only while still active, and never
 * restarts the app. Any other payload passes through cancelled-promo handling, a server list
 * update, auth status, a stored mandatory version and an explicit restart flag, in that order.
 * When the restart flag is true, every VPN profile is removed, the VPN is stopped and the process
 * exits.
 */
package de.blinkt.openvpn;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.mitavio.helper.Utils;
import com.mitavio.notifications.RynNotifications;
import com.mitavio.promotions.PromoManager;
import com.mitavio.servers.ServerConfig;

import de.blinkt.openvpn.core.ProfileManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

public class FireBaseMessageReciever extends FirebaseMessagingService {
    public static final String AUTH_SUCCESS = "auth_success";
    public static final String STUNNEL_SERVERS = "stunnel_servers";

    @Override
    public void onNewToken(String token) {
        // Refreshes the token through Utils after setting the context, so that helper can reach
        // Configuration.getCurrentContext().
        super.onNewToken(token);
        Configuration.setContext(this);
        Utils.fetchFCMToken();
    }
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Configuration.setContext(this);
        Map<String, String> dataPayload = remoteMessage.getData();
        // A null data map counts as no restart; all payload handling below assumes a non-null map.
        boolean restart = dataPayload != null ? handleNotification(dataPayload) : false;
        if (restart) {
            removeProfile(this);
            triggerRebirth(this);
        }
    }

    private boolean handleNotification(Map<String, String> dataPayload) {
        RynNotifications notifications = new RynNotifications(dataPayload);
        notifications.setContext(this);
        Log.i("FCM_PROMO", notifications.toString());
        // Payloads the helper claims end here; server, auth and restart keys in them are not
        // examined.
        if (notifications.canHandle()) {
            // Seconds since the epoch, narrowed to int.
            notifications.setReceivedOn((int) (System.currentTimeMillis() / 1000L));
            if(notifications.isPromo()) {
                if (PromoManager.getInstance().isActivePromo(notifications)) {
                    PromoManager.getInstance().processNotification(notifications);
                    notifications.display();
                }
            } else {
                notifications.display();
            }
            return false;
        }
        // The order matters: the server list and auth are applied before the restart decision, and
        // only explicitRestart decides the result.
        PromoManager.getInstance().handleCancelledPromo(dataPayload);
        handleServerUpdate(dataPayload);
        handleAuth(dataPayload);
        handleUpdation(dataPayload);
        return explicitRestart(dataPayload);
    }

    private void handleServerUpdate(Map<String, String> dataPayload) {
        ServerConfig instance = ServerConfig.getInstance();
        Log.d("server_update", "\n Server Tag: " + dataPayload.get(Configuration.SERVER_TAG) +
                "\nserver_list: " + dataPayload.get(Configuration.SERVER_LIST));
        // An absent or empty tag skips the update; so does a tag ServerConfig does not consider
        // newer, or an empty list.
        if (dataPayload == null || dataPayload.get(Configuration.SERVER_TAG) == null || dataPayload.get(Configuration.SERVER_TAG).isEmpty()) {
            Log.d("server_update_by_push", "server tag is missing");
            return;
        }
        if (!instance.isLatestServer(dataPayload.get(Configuration.SERVER_TAG)))
            return;

        String newServerList = dataPayload.get(Configuration.SERVER_LIST);

        if (newServerList == null || newServerList.equals(""))
            return;

        // Only after updateConfig succeeds is the new group name broadcast to listeners.
        instance.updateConfig(newServerList, null, dataPayload.get(Configuration.SERVER_TAG),dataPayload.get(Configuration.CONFIG_FOR_DISABLED_REGION));
        broadcastServerUpdateByPush(instance.getServerType());
    }

    private void broadcastServerUpdateByPush(String groupName) {
        Intent status = new Intent();
        status.putExtra(Configuration.SERVER_GROUP_NAME,groupName);
        status.setAction(Configuration.BROADCAST_SERVER_UPDATE_BY_PUSH);
        sendBroadcast(status);
    }

    private void handleAuth(Map<String, String> dataPayload) {
        // Boolean.valueOf(null) is false, so a payload lacking authSuccess broadcasts a failed
        // auth status, with a possibly null reason.
        boolean success = Boolean.valueOf(dataPayload.get("authSuccess"));
        Storage storage = Storage.getInstance();
        if (success) {
            storage.setKeyAuthenticated(true);
            // remainingValidity is milliseconds added to now: "3600000" gives a key valid for one
            // hour. It must be numeric, otherwise parseLong throws after the key is already marked
            // authenticated.
            storage.setKeyValidity(System.currentTimeMillis() +
                    Long.parseLong(dataPayload.get("remainingValidity")));
            storage.setAuthMode(222);
            storage.setSecretKey(dataPayload.get("key"));
            invalidateKey(dataPayload.get("key"));
            broadcastAuthStatus(null, null,true);
        } else {
            String loginFailureReason = dataPayload.get("loginFailureReason");
            broadcastAuthStatus(loginFailureReason, null,false);
        }
    }

    private void invalidateKey(String key) {
        Storage storage = Storage.getInstance();
        Bundle params = new Bundle();
        params.putString("action", "keyinvalidate");
        params.putString("key", key);
        params.putString("deviceId", storage.getDeviceId());
        FirebaseAnalytics.getInstance(this).logEvent("purchase", params);
    }

    private void broadcastAuthStatus(String loginFailureReason, String encodedServers,boolean status) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.mitavio.newlife");

        localIntent.putExtra("auth_status_message", loginFailureReason);
        localIntent.putExtra(AUTH_SUCCESS, status);
        localIntent.putExtra(STUNNEL_SERVERS, encodedServers);
        sendBroadcast(localIntent);
    }

    /**
     * Boolean.valueOf is true only for "true" in any letter case; "1" or "yes" mean no restart.
     */
    private boolean explicitRestart(Map<String, String> data) {
        boolean restart = false;
        try {
            String restartString = data.get("restart");
            if (restartString != null)
                restart = Boolean.valueOf(restartString);
        } catch (Throwable ignored) {
        }
        return restart;
    }

    private boolean handleUpdation(Map<String, String> data) {
        boolean mandatoryUpgrade = false;
        try {
            // A missing or non-numeric value makes Long.valueOf throw, which is caught, so nothing
            // is stored; "101009" is stored and flagged as mandatory.
            Long mandatoryVersion = Long.valueOf(data.get(Configuration.LAST_MANDATORY_VERSION));
            Storage.getInstance().setMandatoryVersion(mandatoryVersion);
            if (mandatoryVersion > 101008L) {
                mandatoryUpgrade = true;
            }
        } catch (Throwable ignored) {
        }
        return mandatoryUpgrade;
    }

    public static void triggerRebirth(Context context) {
        Utils.stopVpn(context);
        // exit(0) ends the whole process immediately, so nothing after this call runs.
        Runtime.getRuntime().exit(0);
    }

    public static void removeProfile(Context context) {
        final Collection<VpnProfile> allProfiles = ProfileManager.getInstance(context).getProfiles();
        if(allProfiles == null) return;
        // Removing profiles while iterating a snapshot keeps the loop independent of changes
        // removeProfile may make to the manager's own collection.
        final Collection<VpnProfile> profiles = new ArrayList<>(allProfiles);
        for(VpnProfile profile : profiles) {
            ProfileManager.getInstance(context).removeProfile(context, profile);
        }
    }
}
