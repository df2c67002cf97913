/*
 * Collects app and VPN usage events into Android Bundles and sends most of them to Firebase
 * Analytics under a "user_events_" prefix, reporting failures to Crashlytics. One lazily created
 * instance holds the shared state: an attempt bundle opened on LEVEL_START and closed on
 * LEVEL_CONNECTED, a session bundle opened on connect and closed on stop, retry and tap counters,
 * and the chosen server and protocol used to enrich events. logVPN drives this lifecycle from
 * OpenVPN status changes, so VPNConnecting, VPNStartSession and VPNStop expect to run in that
 * order, and calls out of order emit VPNAnalyticsError events. Most events pass a remote-config
 * switch; traffic-issue events, promo success and the share event skip it.
 */
package com.mitavio.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.mitavio.notifications.NotificationBuilder;
import com.mitavio.servers.ServerConfig;
import com.mitavio.servers.ServerLocationSet;

import de.blinkt.openvpn.Configuration;
import de.blinkt.openvpn.Server;
import de.blinkt.openvpn.Storage;
import de.blinkt.openvpn.core.ConnectionStatus;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class UserInteractions {
    private final static String tag = "UI_LOG";
    public static final String RC_SOURCE_SWITCH = "RCSourceSwitch";

    public static final String CONNECT = "connect";

    public static final String USE_FOR_FREE = "useForFree";
    public static final String START_PREMIUM = "startPremium";
    public static final String SERVER_GROUP_SELECTION = "serverGroup";
    public static final String SERVER_SELECTION = "serverSelection";
    public static final String ACTIVATE_WITH_KEY = "activateWithKey";
    public static final String SUBSCRIPTION = "subscription";
    public static final String BROWSER_LAUNCH_BUTTON_TAP = "browser_launch_button_tap";
    public static final String START_PREMIUM_ON_SERVER_SELECTION = "startPremiumOnServerSelection";
    public static final String HELP = "help";
    public static final String HELP_ON_CONNECT = "helpOnConnect";
    public static final String NOTIFICATION_URL_OPENED = "notificationURLOpened";
    public static final String PROMO_OPENED_FROM = "promoOpenedFrom";
    public static final String PROMO_USER_START = "promoUserStarted";
    public static final String PROMO_USER_FAIL = "promoUserFail";
    public static final String PROMO_USER_SUCCESS = "promoUserSuccess";
    public static final String PROMO_NOTIFICATION_RECEIVED = "promoNotificationReceived";


    public static final String VPN_CONNECTION_TIME = "VPNConnectonTime";
    public static final String VPN_SESSION_START = "VPNSessionStart";
    public static final String VPN_SESSION_END = "VPNSessionEnd";
    public static final String VPN_NO_INTERNET_AFTER_CONNECTION = "VPNNoInternetAfterConnection";
    private static final String VPN_SUSPECTED_DISCONNECTION = "VPNSuspectedDisconnection";
    public static final String VPN_ANALYTICS_ERROR = "VPNAnalyticsError";
    public static final String REFRESH_PROFILE = "refreshProfile";

    /**
     * Shared instance created by getInstance; all VPN lifecycle state below lives on it.
     */
    private static UserInteractions userInteractions;
    private Server server;
    private String protocol;
    /**
     * Country code of the last server picked in the list, reused by
     * logsStartPremiumOnServerSelection.
     */
    private String lastServer = null;
    /**
     * Set once in the constructor from Date.toString and attached to every event by logIt, so all
     * events from this instance share one session value.
     */
    private String session = null;
    /**
     * Read from remote config only when the instance is first created; later config changes are
     * not read again by this class.
     */
    private static boolean userInteractionLogEnabled= false;
    private Context context = null;


    /**
     * Open connection attempt: created by VPNConnecting, closed and logged by VPNStartSession or
     * by the next VPNConnecting as interrupted.
     */
    private Bundle VPNConnectionData = null;
    /**
     * Open VPN session: created by VPNStartSession and closed by VPNStop; its "started" millis
     * give the session duration.
     */
    private Bundle VPNSessionData = null;
    private Bundle VPNAnalyticsErrorData = null;


    /**
     * VPNConnecting calls since the last session start; copied into the session bundle as "retry"
     * and then reset.
     */
    private int connectionTryCount = 0;
    private int connectButtonTriggered = 0;

    /**
     * Reset by each VPNConnecting and set after a low-traffic report, which limits that report to
     * one per connection.
     */
    private boolean internetCheckDone = false;
    /**
     * Count of timeout errors toward a suspected IP block; blockedHosts keeps each timed-out host
     * once.
     */
    private int blockCount = 0;
    private ArrayList<String> blockedHosts = new ArrayList<>();
    private static final String vpnIpBlock = "vpnIpBlock";

    UserInteractions() {
        session = new Date().toString();
    }

    /**
     * Starts at UNKNOWN_LEVEL so the first real status is handled; a status equal to the previous
     * one is dropped by logVPN.
     */
    private ConnectionStatus previousStatus = ConnectionStatus.UNKNOWN_LEVEL;

    /**
     * The context is refreshed from Configuration on every call, not only when the instance is
     * created.
     */
    public static UserInteractions getInstance() {
        if (userInteractions == null) {
            userInteractions = new UserInteractions();
            userInteractionLogEnabled = Configuration.getRemoteConfig().getBoolean("log_user_interactions_enabled");
        }

        userInteractions.updateContext(Configuration.getCurrentContext());
        return userInteractions;
    }

    public void updateContext(Context context) {
        this.context = context;
    }

    public void logSubscription(String sku){
        Bundle bundle = new Bundle();
        bundle.putString("sku",sku);
        logUserInteraction(SUBSCRIPTION,bundle);
    }


    /**
     * Sends "apple_share" straight to Firebase with the stored context, without the prefix, the
     * common fields or the interaction switch.
     */
    public void logShareSplIos(String screen){
        Bundle bundle = new Bundle();
        bundle.putString("screen",screen);
        FirebaseAnalytics.getInstance(context).logEvent("apple_share",bundle);
    }

    /**
     * Null event names are ignored; the event carries only the common fields that logIt adds.
     */
    public void log(String eventName) {
        if (eventName == null) return;
        Bundle bundle = new Bundle();

        logUserInteraction(eventName, bundle);
    }

    /**
     * Gate for ordinary interaction events; when remote config disabled logging, the event is
     * dropped silently.
     */
    void logUserInteraction(String event, Bundle bundle) {
        if(!userInteractionLogEnabled) return;
        logIt(event,bundle);

    }

    /**
     * Traffic and connection-quality events skip the interaction switch and are always sent
     * through logIt.
     */
    void logVpnTrafficIssue(String event, Bundle bundle) {
        logIt(event, bundle);

    }

    /**
     * Adds the common fields to the caller's own bundle, so the bundle is changed in place; for
     * example event "connect" is logged as "user_events_connect". A failure, such as from Storage,
     * is sent to Crashlytics with the bundle contents as a custom key.
     */
    private void logIt(String event, Bundle bundle) {
        if (event == null || bundle == null) return;

        try {
            bundle.putString("event_on", event);
            bundle.putString("auth_mode", String.valueOf(Storage.getInstance().getAuthMode()));
            bundle.putString("session", session);
            bundle.putBoolean("isDebug", false);

            Log.i(tag, "user interaction on : " + event);
            Log.i(tag, bundle.toString());

            // Prefers the current context from Configuration and falls back to the one stored by
            // updateContext.
            if (Configuration.getCurrentContext() == null) {
                FirebaseAnalytics.getInstance(context).logEvent("user_events_" + event, bundle);
            } else {
                FirebaseAnalytics.getInstance(Configuration.getCurrentContext()).logEvent("user_events_" + event, bundle);
            }
        } catch (Exception e) {

            FirebaseCrashlytics.getInstance().setCustomKey("logBundle",bundle.toString());
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    public void logsServerGroupSelection(String selectedGroup){
        Bundle bundle = new Bundle();
        bundle.putString("group",selectedGroup);
        logUserInteraction(SERVER_GROUP_SELECTION,bundle);
    }

    public void logsServerSelection(ServerLocationSet server){

        // Stored before logging so a later premium tap can name the server that prompted it.
        lastServer = server.getCountryCode();
        Bundle bundle = new Bundle();
        bundle.putString("server", server.getCountryCode());
        bundle.putBoolean("isPremium", (server.isPremiumServer()));
        logUserInteraction(SERVER_SELECTION,bundle);
    }

    public void logsStartPremiumOnServerSelection(){
        // Without an earlier selection the value becomes "Unknown" and stays stored in lastServer.
        if(lastServer == null) lastServer = "Unknown";
        Bundle bundle = new Bundle();
        bundle.putString("server",lastServer);
        logUserInteraction(START_PREMIUM_ON_SERVER_SELECTION,bundle);
    }

    public void connect(){
        // Counted even when no server is selected and nothing is logged; VPNStartSession copies
        // this tap count into the session and resets it.
        connectButtonTriggered++;
        ServerLocationSet selectedServerLocationSet = null;

        try {
            selectedServerLocationSet = ServerConfig.getInstance().getSelectedServerLocationSet();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        if(selectedServerLocationSet == null){
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putString("selected_server",selectedServerLocationSet.getCountryCode());
        logUserInteraction(CONNECT,bundle);
    }

    public void notificationUrlOpened(Bundle bundle) {
        logUserInteraction(NOTIFICATION_URL_OPENED,bundle);
    }

    public void promoOpen(Bundle bundle) {
        // getBoolean returns false for a missing key, so a bundle without the flag is labelled
        // EXECUTOR.
        if(bundle.getBoolean(NotificationBuilder.IS_OPENED_FROM_NOTIFICATION)){
            bundle.putString("OPENED_FROM","NOTIFICATION");
        } else {
            bundle.putString("OPENED_FROM","EXECUTOR");
        }
        logUserInteraction(PROMO_OPENED_FROM,bundle);
    }

    public void promoUserStart(Bundle bundle){
        logUserInteraction(PROMO_USER_START,bundle);
    }

    public void promoUserFail(Bundle bundle,String reason){
        // The reason is written into the caller's bundle.
        bundle.putString("reason",reason);
        logUserInteraction(PROMO_USER_FAIL,bundle);
    }

    public void promoUserSuccess(Bundle bundle) {
        // Calls logIt directly, so promo success is sent even when interaction logging is off.
        logIt(PROMO_USER_SUCCESS,bundle);
    }

    public void setPromoNotificationReceived(Bundle bundle) {
        // Overwrites any "handlerData" value the caller put in the bundle.
        bundle.putString("handlerData", "-");
        logUserInteraction(PROMO_NOTIFICATION_RECEIVED,bundle);
    }

    public void logRCSource(String rcSource){
        if (rcSource == null) return;

        try {
            // Logs only when the source differs from the stored one (defaulting to
            // Configuration.REMOTE_CONFIG_SOURCE_VAL_DEFAULTS), then stores it, so repeats of one
            // source log once; the store happens even if the switch drops the event.
            if(!rcSource.equals(Storage.getInstance().getCustom("RC_SOURCE", Configuration.REMOTE_CONFIG_SOURCE_VAL_DEFAULTS))){
                Bundle bundle = new Bundle();
                bundle.putString("RC_SOURCE",rcSource);
                logUserInteraction(RC_SOURCE_SWITCH,bundle);
                Storage.getInstance().setCustom("RC_SOURCE", rcSource);
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }



    /**
     * Empty placeholders keep "selected_server" and "serverGroup" present on every event; host,
     * port and protocol are added only when a location set is selected. The same bundle is changed
     * and returned.
     */
    private Bundle addServerData(Bundle bundle){
        bundle.putString("selected_server", "");
        bundle.putString("serverGroup", "");
        try {
            ServerLocationSet selectedServerLocationSet = ServerConfig.getInstance().getSelectedServerLocationSet();

            if (selectedServerLocationSet != null) {
                bundle.putString("selected_server", selectedServerLocationSet.getCountryCode());
                bundle.putString("serverGroup", ServerConfig.getInstance().getServerType());
                bundle.putString("host", server.host);
                bundle.putString("port", server.port);
                bundle.putString("protocol",protocol);
            }
        }catch (Exception e){
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        return bundle;
    }



    public void VPNConnecting(){
        internetCheckDone = false;
        connectionTryCount++;
        // Session data here means the previous session was never stopped; it is reported as an
        // error and dropped without a session-end event.
        if(VPNSessionData != null){
            VPNAnalyticsErrorData = new Bundle();
            VPNAnalyticsErrorData.putString("reason","Found Session data while connecting");
            addServerData(VPNAnalyticsErrorData);
            logUserInteraction(VPN_ANALYTICS_ERROR,VPNAnalyticsErrorData);
            VPNSessionData = null;
        }

        // An attempt still open is logged as interrupted; for example started at t and now t+4500
        // ms gives timeTaken 4500.
        if(VPNConnectionData != null){
            VPNConnectionData.putLong("timeTaken",System.currentTimeMillis() - VPNConnectionData.getLong("started"));
            VPNConnectionData.putString("interrupted","Y");
            VPNConnectionData.putString("completedOn",new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date()));
            addServerData(VPNConnectionData);
            logUserInteraction(VPN_CONNECTION_TIME,VPNConnectionData);
        }

        // Replaces any earlier attempt bundle, which has just been logged above.
        VPNConnectionData = new Bundle();
        VPNConnectionData.putString("connectionStart",new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date()));
        VPNConnectionData.putLong("started",System.currentTimeMillis());
        Log.i(tag,"Vpn connection started");
    }


    public void VPNStop(boolean isUserDisconnected){
        VPNStop(isUserDisconnected,"UserDisconnected");
    }

    public void VPNStop(boolean isUserDisconnected, String reason){
        Log.i(tag,"Vpn stop triggered");
        // For example LEVEL_AUTH_FAILED during an attempt reaches here with no session, so only an
        // error is sent and the attempt bundle stays open until the next VPNConnecting logs it as
        // interrupted.
        if(VPNSessionData == null){
            VPNAnalyticsErrorData = new Bundle();
            VPNAnalyticsErrorData.putString("reason","Session data not found while stopping vpn");
            addServerData(VPNAnalyticsErrorData);
            logUserInteraction(VPN_ANALYTICS_ERROR,VPNAnalyticsErrorData);
            return;
        }

        // Duration in milliseconds since VPNStartSession stored "started".
        VPNSessionData.putLong("duration",System.currentTimeMillis() - VPNSessionData.getLong("started"));
        VPNSessionData.putString("sessionEnded",new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date()));
        if(reason == null) reason = "Unknown";
        VPNSessionData.putString("reason",reason);
        VPNSessionData.putBoolean("StoppedByUser",isUserDisconnected);
        logUserInteraction(VPN_SESSION_END,VPNSessionData);
        // Reuses the bundle already sent as the session end; logIt overwrites its event_on with
        // the new event name.
        validateSessionDuration(VPNSessionData);
        VPNSessionData = null;
    }

    // Sessions shorter than two minutes are reported as suspected disconnections.
    private void validateSessionDuration(Bundle logBundle){
        // For example a duration of 90000 ms is below 120000 and is reported, whatever the
        // interaction switch says.
        if( logBundle.getLong("duration") < (1000 * 60 * 2)){
            logVpnTrafficIssue(VPN_SUSPECTED_DISCONNECTION, logBundle);
        }
    }

    public void VPNStartSession(){
        // blockCount starts again at zero for each session.
        blockCount =0;
        // A null attempt bundle means LEVEL_CONNECTED came without LEVEL_START, so only an error
        // event is sent.
        if(VPNConnectionData == null){
            VPNAnalyticsErrorData = new Bundle();
            VPNAnalyticsErrorData.putBoolean("error",true);
            VPNAnalyticsErrorData.putString("reason","Connection data is NULL on Start Session");
            System.out.println("vpn-analytics - Connection data is NULL on Start Session");
            logUserInteraction(VPN_ANALYTICS_ERROR,VPNAnalyticsErrorData);
        } else {
            VPNConnectionData.putLong("timeTaken",System.currentTimeMillis() - VPNConnectionData.getLong("started"));
            VPNConnectionData.putString("interrupted","N");
            // Number of VPNConnecting calls since the last session, e.g. 3 after two failed tries
            // and a successful third.
            VPNConnectionData.putInt("retry",connectionTryCount);
            VPNConnectionData.putString("completedOn",new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date()));
            addServerData(VPNConnectionData);
            logUserInteraction(VPN_CONNECTION_TIME,VPNConnectionData);
        }
        // Cleared in both branches so the next VPNConnecting does not log this attempt again as
        // interrupted.
        VPNConnectionData = null;

        Log.i(tag,"Vpn connected");

        // Session data here means two connects came without a stop; the old session is reported
        // and then overwritten below.
        if(VPNSessionData != null){
            VPNAnalyticsErrorData = new Bundle();
            VPNAnalyticsErrorData.putString("reason","Found session data on starting session");
            addServerData(VPNAnalyticsErrorData);
            logUserInteraction(VPN_ANALYTICS_ERROR,VPNAnalyticsErrorData);
        }

        VPNSessionData = new Bundle();
        VPNSessionData.putString("sessionStart",new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date()));
        VPNSessionData.putInt("connectButtonTriggered",connectButtonTriggered);
        VPNSessionData.putInt("retry",connectionTryCount);

        // Reset only after copying, so the counts cover everything since the previous session.
        connectButtonTriggered = 0;
        connectionTryCount = 0;

        VPNSessionData.putLong("started",System.currentTimeMillis());
        addServerData(VPNSessionData);
        logUserInteraction(VPN_SESSION_START,VPNSessionData);
    }

    /**
     * Maps OpenVPN status changes onto the attempt and session calls; exceptions are recorded in
     * Crashlytics rather than thrown to the status callback.
     */
    public void logVPN(ConnectionStatus currentLevel) {
        try {
            if(previousStatus.equals(currentLevel))return;
            previousStatus = currentLevel;
            switch (currentLevel) {
                case LEVEL_START:
                    VPNConnecting();
                    break;
                case LEVEL_AUTH_FAILED:
                // These three failure statuses end the session with a reason such as "Status:
                // LEVEL_NONETWORK".
                case LEVEL_NONETWORK:
                case LEVEL_NOTCONNECTED:
                    VPNStop(false,"Status: "+currentLevel.toString());
                    break;
                case LEVEL_CONNECTED:
                    VPNStartSession();
                    break;
                // Other statuses only reach logcat and do not change the attempt or session state.
                default:
                    Log.i(tag, currentLevel.toString());
                    break;
            }
        }catch (Exception e){
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }


    public void extendReward(String rewardExpirationTime) {
        Bundle bundle = new Bundle();
        bundle.putString("current_validity",rewardExpirationTime);
        logUserInteraction("extend_reward",bundle);
    }

    /**
     * Kept so addServerData can add host and port to later events.
     */
    public void vpnServerSelected(Server selectedServer) {
        Log.i(tag,selectedServer.host);
        this.server = selectedServer;
    }

    /**
     * Kept so addServerData and vpnError can report the protocol in use.
     */
    public void protocolSelected(String protocol) {
        this.protocol = protocol;
    }

    public void vpnError(Throwable exception, Server currentServer) {
        String errorMessage = exception.getMessage();


        Bundle bundle = new Bundle();
        bundle.putString("host", currentServer.host);
        bundle.putString("port", currentServer.port);
        bundle.putString("protocol",protocol);
        bundle.putString("error",errorMessage);

        // Repeated connection timeouts are reported as a suspected IP block.
        if(errorMessage != null
                && errorMessage.contains("failed to connect to")
                && errorMessage.contains("after 10000ms")){
            // Each host is listed once even if it times out repeatedly.
            if(!blockedHosts.contains(currentServer.host)){
                blockedHosts.add(currentServer.host);
            }
            // Counts every matching timeout across all hosts; the third gives 3 > 2, sends one
            // vpnIpBlock event with the host list, resets both and skips the vpnError event.
            blockCount++;
            if(blockCount > 2){
                bundle.putInt("blockCount",blockCount);
                bundle.putString("blockedHosts",blockedHosts.toString());
                logVpnTrafficIssue(vpnIpBlock,bundle);
                blockedHosts.clear();
                blockCount = 0;
                return;
            }
        }

        // Other errors and the first two timeouts are sent as ordinary vpnError events through the
        // interaction switch.
        logUserInteraction("vpnError",bundle);
    }

    public void logNotificationAdReceived(String adId) {
        Bundle bundle = new Bundle();
        bundle.putString("ad",adId);
        logUserInteraction("ad_received_via_notification", bundle);
    }

    public void logNotificationAdOpened(String adId) {
        Bundle bundle = new Bundle();
        bundle.putString("ad",adId);
        logUserInteraction("ad_opened_from_notification", bundle);
    }

    // Reports once per connection when traffic stays low two minutes after the session started.
    public void validateInternetConnection(long downloadBytes, long uploadBytes, long sessionStart){
        // sessionStart is in epoch milliseconds from the caller; once a report is sent, later
        // calls return here until VPNConnecting clears the flag.
        if(internetCheckDone) return;
        long interval = System.currentTimeMillis() - sessionStart;
        // For example 150000 ms after the start exceeds 120000 and traffic is checked; earlier
        // calls do nothing and leave the flag unset.
        if( interval > (1000 * 60 * 2)){
            if(isLowTraffic(downloadBytes,uploadBytes)){
                Bundle bundle = new Bundle();
                bundle.putLong("bytes_downloaded",downloadBytes);
                bundle.putLong("bytes_uploaded",uploadBytes);
                bundle.putLong("time_lapsed",interval);
                addServerData(bundle);
                // Session timing is copied when a session is open, so the report can be matched
                // with its session events.
                if(VPNSessionData != null){
                    bundle.putString("sessionStart", VPNSessionData.getString("sessionStart"));
                    bundle.putLong("started", VPNSessionData.getLong("started"));
                }
                logVpnTrafficIssue(VPN_NO_INTERNET_AFTER_CONNECTION, bundle);
                internetCheckDone = true;
                return;
            }
        }
    }

    /**
     * Integer division floors, so 2047 bytes count as 1 KB; traffic is low only when download and
     * upload are both below their remote-config minimums.
     */
    private boolean isLowTraffic(long downloadBytes, long uploadBytes) {
        long downloadKb = (downloadBytes / 1024);
        long uploadKb = (uploadBytes/ 1024);
        return     downloadKb < Configuration.getRemoteConfig().getLong("min_expected_download_size_after_2_mins")
                && uploadKb < Configuration.getRemoteConfig().getLong("min_expected_upload_size_after_2_mins");

    }
}
