/*
 * Settings store for the app with two backends: the "AUTH" SharedPreferences opened in
 * multi-process mode, and one plain file per key in the app's files directory. getInstance lazily
 * builds one shared instance from whichever context is available, and setStorage can replace it.
 * File-backed keys go through writeKeysToFile and readKeyFromFile; the reader returns "" for a
 * missing file and strips all whitespace, so getters treat a blank value as unset and return a
 * default. Preference setters use either commit, which is synchronous, or apply, which writes in
 * the background.
 */
package de.blinkt.openvpn;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;

import com.lanbeto.lifecycle.LanbeToConfiguration;
import com.google.gson.Gson;
import com.mitavio.proxy.DualHttpsPairConfig;
import com.mitavio.proxy.ServerNameIndication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.Map;
import java.util.Scanner;

public class Storage {


    private static Storage storage;
    private static final String LOGO_TEMPLATE = "https://firebasestorage.googleapis.com/v0/b/your-project-id.appspot.com/o/" +
            "%s.jpeg?alt=media";
    private static final String AUTH_MODE = "auth_mode";
    public static final String MAX_REWARD_VALIDITY = "max_reward_validity";
    public static final String SNI = "SNI";
    private static final String REWARD_VALIDITY = "reward_end_time";
    private static final String KEY_VALIDITY = "end_time";
    private static final String ENABLE_APP_DETAILS = "enable_app_details";
    private static final String KEY_AUTHENTICATED = "is_authenticated";
    private static final String FCM_TOKEN = "fcm_token";
    private static final String PREMIUM_PROMO_VALIDITY="premium_promo_end_time";
    private static final String PROMO_DATA = "promotionalInfo";
    private static final String DUMMY_DATA_CONFIG = "dummy_data_config";

    /**
     * Preference-backed half of the store; getAuthMode and getRewardedValidity fall back to it
     * when their key file is blank.
     */
    private SharedPreferences preferences;

    /**
     * MODE_MULTI_PROCESS makes the preferences reload values that another process of the app has
     * changed.
     */
    private Storage(Context context) {
        this.context = context;
        preferences = context.getSharedPreferences("AUTH", Context.MODE_MULTI_PROCESS);
    }


    /**
     * Prefers Configuration's current context and otherwise uses the Application from the
     * lifecycle configuration; the instance keeps that context until setStorage replaces it.
     */
    public static Storage getInstance() {
        if (storage == null) {
            if (Configuration.getCurrentContext() != null) {
                storage = new Storage(Configuration.getCurrentContext());
            } else {
                storage = new Storage(LanbeToConfiguration.getInstance().getApplication());
            }
        }
        return storage;
    }

    public boolean isAppDetailsEnabled() {
        // A missing key reads as "", which Boolean.valueOf maps to false, as it does any text
        // other than "true" in any letter case.
        if(readKeyFromFile(ENABLE_APP_DETAILS) == null) return false;
        return Boolean.valueOf(readKeyFromFile(ENABLE_APP_DETAILS));
    }

    public void setIsAppDetailsEnabled(Boolean flag) {
        writeKeysToFile(ENABLE_APP_DETAILS, flag.toString());
    }

    private Context context;

    String CURRENT_SUBSCRIPTION_DETAILS = "current_subscription_details";

    public Context getContext() {
        return context;
    }

    /**
     * Replaces the instance that getInstance returns; passing null makes the next getInstance call
     * build a new one.
     */
    public static void setStorage(Storage storage){
        Storage.storage =storage;
    }

    public long getMandatoryVersion() {
        // 101008 is returned until setMandatoryVersion stores a value.
        return preferences.getLong("appVersion",101008);
    }

    public void setMandatoryVersion(long val) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong("appVersion", val);
        editor.commit();
    }
    public void setAppFlyerRegistered(Boolean flag) {
        writeKeysToFile("appflyer_registered", flag.toString());
    }

    public boolean isAppFlyerRegistered() {
        String val = readKeyFromFile("appflyer_registered");
        if (val == null || val.length() == 0) return false;
        return Boolean.valueOf(val);
    }

    public void setCurrentServer(String server) {
        writeKeysToFile("app_current_remote_server_selected", server);
    }

    public String getCurrentServer() {
        return readKeyFromFile("app_current_remote_server_selected");
    }

    public boolean isFirebaseRCEverWorked() {
        String rcSupposted = readKeyFromFile("firebase_rc_supposted");
        if (Storage.isBlank(rcSupposted)) return false;
        return Boolean.valueOf(rcSupposted);
    }

    public void setFirebaseRcEverWorked(Boolean flag) {
        writeKeysToFile("firebase_rc_supposted", flag.toString());
    }

    public void setFirebaseId(String id) {
        writeKeysToFile("firebase_id", id);
    }

    public String getFirebaseId() {
        return readKeyFromFile("firebase_id");
    }

    /**
     * commit writes synchronously, so the value is on disk when the call returns; secretKey
     * returns null until it is set.
     */
    public void setSecretKey(String secretKey) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("secret_key", secretKey);
        editor.commit();
    }

    public String secretKey() {
        return preferences.getString("secret_key", null);
    }

    public void setFcmToken(String fcmToken) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(FCM_TOKEN, fcmToken);
        editor.commit();
    }

    public String getFcmToken() {
        return preferences.getString(FCM_TOKEN, null);
    }

    public void setProfile(String profile) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("profile", profile);
        editor.commit();
    }

    /**
     * A null reseller removes the key instead of storing null.
     */
    public void reseller(String reseller) {
        SharedPreferences.Editor editor = preferences.edit();
        if (reseller == null)
            editor.remove("reseller");
        else editor.putString("reseller", reseller);
        editor.commit();
    }

    public void setDeviceId(String deviceId) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("deviceId", deviceId);
        editor.commit();
    }

    public void setDualHttpsConfig(String json) {
        writeKeysToFile("dual_https_config",json);
    }

    /**
     * Gson returns null for the "" that a missing file yields, and the stored JSON comes back with
     * its whitespace removed, so spaces inside string values are lost.
     */
    public DualHttpsPairConfig getDualHttpsConfig(){
        Gson gson = new Gson();
        String s = readKeyFromFile("dual_https_config");
        return  gson.fromJson(s,DualHttpsPairConfig.class);
    }

    public void setDualHttpsPair(String json) {
        writeKeysToFile("dual_https_pairs",json);
    }

    public Map<String,String> getDualHttpsPairs(){
        Gson gson = new Gson();
        String s = readKeyFromFile("dual_https_pairs");
        // Parses a JSON object into a map; a missing file yields null.
        return  (Map<String,String>) gson.fromJson(s,Map.class);
    }

    public void setUserTriggeredConnection(Boolean flag) {
        writeKeysToFile("connect_vpn", flag.toString());
    }

    public boolean isUserTriggeredConnection() {
        // A missing file reads as "", which gives false.
        return Boolean.valueOf(readKeyFromFile("connect_vpn"));
    }

    public String getDeviceId() {
        return preferences.getString("deviceId", "");
    }

    public void setPort(String port) {

        writeKeysToFile("port", port);

    }

    public String getPort() {

        return readKeyFromFile("port");
    }

    /**
     * Caller keys get the "custom_" prefix, so setCustom("x", v) stores under "custom_x" and
     * getCustom must be given the same bare key.
     */
    public void setCustom(String key, String val) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("custom_" + key, val);
        editor.commit();
    }

    public String getCustom(String key, String defVal) {
        return preferences.getString("custom_" + key, defVal);
    }

    public void setAuthMode(int mode) {
        writeKeysToFile(AUTH_MODE, String.valueOf(mode));
    }

    public int getAuthMode() {

        // The file takes priority; a blank file falls back to the preference int, default 0.
        // Non-numeric file text makes Integer.parseInt throw NumberFormatException.
        String authMode = readKeyFromFile(AUTH_MODE);
        if (isBlank(authMode)) {
            return preferences.getInt(AUTH_MODE, 0);
        }
        return Integer.parseInt(authMode);
    }

    public void setRewardedValidity(long max) {
        writeKeysToFile(REWARD_VALIDITY, String.valueOf(max));
    }

    public long getRewardedValidity() {
        String rewardValidity = readKeyFromFile(REWARD_VALIDITY);
        // For a blank file, the preference value (default 0) is copied into the file and then read
        // back: a stored 1700 is written as "1700" and returned as 1700. If that write fails, the
        // error is only logged, the file stays blank and Long.valueOf throws
        // NumberFormatException.
        if (isBlank(rewardValidity)) {
            setRewardedValidity(preferences.getLong(REWARD_VALIDITY, 0));
        }
        return Long.valueOf(readKeyFromFile(REWARD_VALIDITY));
    }


    public void setMaximumRewardValidity(long minutes) {

        writeKeysToFile(MAX_REWARD_VALIDITY, String.valueOf(minutes));
    }

    public long getMaxRewardValidity() {
        String maxRewardValidity = readKeyFromFile(MAX_REWARD_VALIDITY);
        // Returns 60 while unset; otherwise the file is read again and parsed.
        if (isBlank(maxRewardValidity)) {
            return 60;
        }
        return Long.valueOf(readKeyFromFile(MAX_REWARD_VALIDITY));
    }

    public void setKeyValidity(long cal) {

        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong(KEY_VALIDITY, cal);
        // apply updates the in-memory value at once, so getKeyValidity sees it immediately, while
        // the disk write happens in the background.
        editor.apply();
    }

    public long getKeyValidity() {
        return preferences.getLong(KEY_VALIDITY, 0);
    }

    public void setPremiumPromoValidity(long cal){
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong(PREMIUM_PROMO_VALIDITY, cal);
        editor.apply();
    }

    public long getPremiumPromoValidity() {
        return preferences.getLong(PREMIUM_PROMO_VALIDITY, 0);
    }


    public void setPromoData(String json){
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(PROMO_DATA, json);
        editor.apply();
    }

    public String getPromoData() {
        return preferences.getString(PROMO_DATA, null);
    }

    public void setKeyAuthenticated(boolean val) {

        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(KEY_AUTHENTICATED, val);
        editor.apply();
    }

    public boolean isKeyAuthenticated() {

        return preferences.getBoolean(KEY_AUTHENTICATED, false);
    }

    public void setLastAdShownTime(long val) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong("last_ad_shown_time", val);
        editor.commit();
    }
    public void setPadProxyPort(Long val) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong("pad_proxy_port", val);
        editor.commit();
    }
    public Long getPadProxyPort(){
       return preferences.getLong("pad_proxy_port", 8888);
    }

    public long getLastAdShownTime() {

        return preferences.getLong("last_ad_shown_time", 0);
    }

    public void setLastNotificationHash(String hash) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("last_notification_hash", hash);
        editor.commit();
    }

    public String getLastNotificationHash() {
        return preferences.getString("last_notification_hash", "not_defined");
    }


    public void setCurrentCountryCode(String code) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("current_country_code", code);
        editor.apply();
        // Each country update also stores the current clock time, so getLastCountryFetchTime
        // follows the latest setCurrentCountryCode call.
        setLastCountryFetchTime(System.currentTimeMillis());
    }

    public String getCurrentCountryCode() {

        return preferences.getString("current_country_code", "NONE");
    }

    public void setLastSuccessfulKeyAuth(long time) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong("last_successful_key_auth", time);
        editor.commit();
    }

    public long getLastSuccessfulKeyAuth() {
        return preferences.getLong("last_successful_key_auth", 0);
    }

    public void setSocksPort_2(String val) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("socks_port_2", val);
        editor.commit();
    }

    public String getSocksPort_2() {
        return preferences.getString("socks_port_2", "6");
    }

    public void setLicenseExpiryTime(long validity) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong("licence_expiry_in_millis", validity);
        editor.apply();
    }

    public long getLicenseExpiryTime() {
        return preferences.getLong("licence_expiry_in_millis", 0);
    }

    public void setLastSuccessfulIABAuth(long time) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong("last_successful_iab_auth", time);
        editor.commit();
    }
    public void setLandingPageUrl(String url){
        SharedPreferences.Editor editor = preferences.edit();

        // A null or blank URL is replaced by the remote-config default before storing, so the
        // stored value is blank only if that default is blank.
        if (isBlank(url)) {
            url = Configuration.getRemoteConfig().getString(Configuration.DEFAULT_LANDING_PAGE);
        }
        editor.putString("landing_page_url", url);
        editor.commit();
    }
    public String getLandingPageUrl(){
        // The remote-config default is fetched on every call, so while nothing is stored the
        // result follows the current remote config.
        return preferences.getString("landing_page_url",
                Configuration.getRemoteConfig().getString(Configuration.DEFAULT_LANDING_PAGE));
    }

    public long getLastSuccessfulIABAuth() {
        // The default 1000*30 gives 30000 when no IAB auth time has been stored.
        return preferences.getLong("last_successful_iab_auth", 1000*30);
    }
    public int getHttpSoTimeout() {
        // A missing key file reads as "", so fall back to the default for blank values
        if (isBlank(readKeyFromFile(Configuration.HTTP_SO_TIMEOUT))) return 30000;
        return Integer.parseInt(readKeyFromFile(Configuration.HTTP_SO_TIMEOUT));
    }
    public void setHttpSoTimeout(int val) {
        writeKeysToFile(Configuration.HTTP_SO_TIMEOUT, String.valueOf(val));
    }
    public void setProtocol(String val) {
        writeKeysToFile("kanda_mrugam_chattam_v2", val);
    }
    public String getProtocol() {
        // A missing file gives "" rather than null; the text is upper-cased with the default
        // locale, so reads come back in one case while the file keeps the case it was written in.
        return readKeyFromFile("kanda_mrugam_chattam_v2").toUpperCase();
    }
    public  void setSNI(String SNIServer){
        writeKeysToFile(SNI,SNIServer);
    }
    public  ServerNameIndication getSNI(){
        String sniJson=readKeyFromFile(SNI);

        // Gson returns null for the "" that a missing file yields, so callers get null until
        // setSNI has run.
        return new Gson().fromJson(sniJson, ServerNameIndication.class);

    }

    public String getDummyPacketConfig() {
        return readKeyFromFile(DUMMY_DATA_CONFIG);
    }

    public void setDummyPacketConfig(String value) {
        writeKeysToFile(DUMMY_DATA_CONFIG, value);
    }

    public void setConfig(String value) {
        writeKeysToFile("config", value);
    }

    /**
     * Read whole, as readKeyFromFile would drop the spaces inside the JSON's strings.
     */
    public String getConfig() {
        File file = new File(new ContextWrapper(context).getFilesDir(), "config");
        if (!file.exists()) return "";
        // The \A delimiter matches only the start of input, so next() returns the whole file; an
        // empty file makes hasNext false and gives "".
        try (Scanner scanner = new Scanner(new FileInputStream(file)).useDelimiter("\\A")) {
            return scanner.hasNext() ? scanner.next() : "";
        } catch (FileNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The key is used as the file name in the files directory and the whole file is overwritten.
     * Write errors are logged inside Helper.writeStringToFile and not thrown, so callers do not
     * learn that a write failed.
     */
    public void writeKeysToFile(String key, String val) {
        ContextWrapper cw = new ContextWrapper(context);
        File dir = cw.getFilesDir();
        File file = new File(dir, key);
        Helper.writeStringToFile(val, file);
    }

    /**
     * Returns "" when the file is absent; otherwise returns the content with every space, tab and
     * newline removed by Helper.readStream. A file deleted between the exists check and the open
     * surfaces as a RuntimeException.
     */
    public String readKeyFromFile(String key) {
        ContextWrapper cw = new ContextWrapper(context);
        File dir = cw.getFilesDir();
        File file = new File(dir, key);
        if (!file.exists()) return "";
        try {
            return Helper.readStream(new FileInputStream(file));
        } catch (FileNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    public void setLastCountryFetchTime(long time) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong("last_country_fetch_time", time);
        editor.apply();
    }

    public long getLastCountryFetchTime() {
        return preferences.getLong("last_country_fetch_time", 0);
    }

    public void setHttpHeader(String value) {
        writeKeysToFile("http_header", value);
    }

    public String getHttpHeader() {

        return readKeyFromFile("http_header");
    }


    public void setFirstLaunchStatus(boolean flag) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("first_launch_status", flag);
        editor.apply();
    }

    public boolean isFirstLaunch() {
        // Returns true until setFirstLaunchStatus stores a value.
        return preferences.getBoolean("first_launch_status", true);
    }

    public void setCipher(String value) {
        writeKeysToFile("ciphers", value);
    }

    public String getCipher() {
        return readKeyFromFile("ciphers");
    }

    public void setHttpHeaderCount(Long count) {
        writeKeysToFile("headerCount", count.toString());
    }

    /**
     * Reads 0 (unset) before the first set. The setter stores a Long, so a count above
     * Integer.MAX_VALUE throws here.
     */
    public int getHttpHeaderCount() {
        String headerCount = readKeyFromFile("headerCount");
        return isBlank(headerCount) ? 0 : Integer.parseInt(headerCount);
    }

    public void setTrafficCutoff(Long count) {

        writeKeysToFile("taffic_cutoff", count.toString());
    }

    public void setSocketTimeout(Long count) {
        writeKeysToFile("socket_time_out", count.toString());
    }

    /**
     * Reads 0 (unset) until the value is set; throws NumberFormatException for values beyond int
     * range.
     */
    public int getSocketTimeOut() {
        String socketTimeOut = readKeyFromFile("socket_time_out");
        return isBlank(socketTimeOut) ? 0 : Integer.parseInt(socketTimeOut);
    }

    public long getTrafficCutOff() {
        // Reads 0 (unset) until the value is set.
        String trafficCutOff = readKeyFromFile("taffic_cutoff");
        return isBlank(trafficCutOff) ? 0 : Long.valueOf(trafficCutOff);
    }

    public void setSSLProtocol(String value) {
        writeKeysToFile("ssl_protocol", value);
    }

    public String getSSLprotocol() {
        return readKeyFromFile("ssl_protocol");
    }

    public void setSSLProtocolArray(String value) {

        writeKeysToFile("multy_ssl_protocol", value);
    }

    public String[] getSSLProtocolArray() {
        try {
            // Malformed JSON or a non-array value is caught and gives an empty array, but a
            // missing file gives "", which Gson maps to null, so null can also come back.
            return new Gson().fromJson(readKeyFromFile("multy_ssl_protocol"), String[].class);
        } catch (Throwable t) {
            return new String[0];
        }
    }

    public void setShuffle(String value) {
        writeKeysToFile("shuffle", value);
    }

    public String getShuffle() {
        return readKeyFromFile("shuffle");
    }

    public long getOnBoardUiShownTime() {
        return preferences.getLong("last_on_board_ui_shown_time", 0);
    }

    public void setOnBoardUiShownTime(long time) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong("last_on_board_ui_shown_time", time);
        editor.commit();
    }

    public void setExMarketPlaceInitialized(boolean flag) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("ex_market_place_initialized", flag);
        editor.apply();
    }

    public boolean isExMarketPlaceInitialized() {
        return preferences.getBoolean("ex_market_place_initialized", false);
    }

    public void setSpotLightAcknowledged(String element) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(element+"_acknowledged", true);
        // The key is built from the element name, so each element has its own flag: "menu" is
        // stored under "menu_acknowledged".
        editor.apply();
    }

    public boolean isSpotLightAcknowledged(String element) {
        return preferences.getBoolean(element+"_acknowledged", false);
    }

    public void setSpotLightLastShownTime(String element) {
        SharedPreferences.Editor editor = preferences.edit();
        // Stores the current clock time, not a value from the caller; getSpotLightLastShownTime
        // returns 0 for an element never shown.
        editor.putLong(element+"_last_shown", System.currentTimeMillis());
        editor.apply();
    }
    public long getSpotLightLastShownTime(String element) {
        return preferences.getLong(element+"_last_shown",0);
    }

    public void setAdConfig(String value) {
        writeKeysToFile("ad_config_value", value);
    }

    public String getAdConfig() {
        return readKeyFromFile("ad_config_value");
    }

    private static boolean isBlank(String str) {
        // Treats null, "" and whitespace-only strings alike; readKeyFromFile never returns
        // whitespace, so for file values this amounts to a check for "".
        return str == null || str.trim().length() == 0;
    }


    public void setPublicIP(String ip) {
        writeKeysToFile("public_ip", ip);
    }

    public String getPublicIP() {
        return readKeyFromFile("public_ip");
    }

    public void setLastKnownNetworkInfo(String info) {
        writeKeysToFile("log_last_known_network_info", info);
    }

    public String getLastKnownNetworkInfo() {
        return readKeyFromFile("log_last_known_network_info");
    }

    public void setAppFirstOpenTime() {
        // Only the first call writes, which keeps the earliest open time; non-numeric text in the
        // file makes getAppFirstOpenTime throw NumberFormatException.
        if (getAppFirstOpenTime() != 0) return;

        writeKeysToFile("app_first_open_time", String.valueOf(System.currentTimeMillis()));
    }

    public long getAppFirstOpenTime() {
        String firstOpenTime = readKeyFromFile("app_first_open_time");
        return isBlank(firstOpenTime) ? 0 : Long.parseLong(firstOpenTime);
    }

    public void setReviewAskedTime(long l) {
        writeKeysToFile("last_review_asked_time",
                String.valueOf(l));
    }

    public long getReviewAskedTime() {
        String last_review_asked_time = readKeyFromFile("last_review_asked_time");
        return isBlank(last_review_asked_time) ? 0 : Long.parseLong(last_review_asked_time);
    }

    public static void saveSharedGeneralServers(String response) {
        // Null or blank responses are ignored, which keeps the previously stored servers.
        if (response != null && response.trim().length() != 0) {
            getInstance().writeKeysToFile("shared_gen_server", response);
        }
    }

    /**
     * The caller's preference name becomes the file name, so it shares one file namespace with
     * every other file-backed key.
     */
    public static void setSharedConfig(String sharedProCrossPreference, String response) {
        getInstance().writeKeysToFile(sharedProCrossPreference, response);
    }

}
