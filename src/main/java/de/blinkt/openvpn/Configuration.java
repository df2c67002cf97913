/*
 * Holds the app's configuration keys as static strings, a table of fallback values for those keys,
 * and process-wide references to the current Android context and to remote-config listeners. The
 * constants are lookup keys, not values; initializeMap pairs most of them with a default of the
 * type readers are expected to use (Boolean, Long, Integer or String, often JSON text).
 * getConfigDefaults rebuilds that table on every call and hands out the shared map itself.
 * Listeners registered with addListener are notified only when some caller invokes onConfigReady.
 */
package de.blinkt.openvpn;

import android.app.Activity;
import android.content.Context;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.RemoteConfig;
import com.mitavio.migration.RemoteConfigListener;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class Configuration {
    /**
     * RESELLER, APP_URL, PROFILE_VERSION, VERIFY_URL and the other non-final public statics can be
     * reassigned from anywhere at runtime, unlike the final keys around them.
     */
    public static String RESELLER = "AppVendor";
    public static String APP_URL = "https://play.google.com/store/apps/details?id=com.koduvally.app23";
    public static Integer PROFILE_VERSION = 40;
    /**
     * Despite its name this holds a config key, not an address; the default address is the value
     * paired with this key in initializeMap.
     */
    public static String VERIFY_URL = "s4_verifyUrl";
    public static final String URL_GET_GEO_LOCATION = "https://functions.app-vendor.example/geolocation";
    public static final String URL_ACTIVATE_IN_APP_PURCHASE = "https://functions.app-vendor.example/payment-activate";
    /**
     * Also read from push payloads; its default of 101008L equals the threshold
     * FireBaseMessageReciever.handleUpdation compares against, so the default alone never counts
     * as a mandatory upgrade.
     */
    public static final String LAST_MANDATORY_VERSION = "kandamrugam_nirbandham";
    /**
     * SERVER_TAG and SERVER_LIST are read as a pair from push data: a list is applied only when
     * its accompanying tag is present and accepted by ServerConfig.isLatestServer.
     */
    public final static String SERVER_TAG = "kanda_mrugam_vaal_v3";
    public final static String SERVER_LIST = "kanda_mrugam_kurippadi_v3";
    public static final String PROTOCOL = "kanda_mrugam_chattam_v2";
    public static final String PORT = "port";
    public static final String BOGUS_PARAM = "bogus_param";
    public static final String AVAILABLE_SUBSCRIPTION_LIST = "available_subscription_list";
    public static final String AVAILABLE_HMS_SUBSCRIPTION_LIST = "available_subscription_list_hms";
    public static final String AVAILABLE_IN_APP_PRODUCTS = "ryn_iab_activation_plans";
    public static final String HIGHLIGHTED_SUBSCRIPTION_PID = "ryn_promotional_subs_highlighted";
    public static final String HIGHLIGHTED_HMS_SUBSCRIPTION_PID = "ryn_promotional_subs_highlighted_hms";
    public static final String GOOGLE_PROMO_SUB_TNC = "ryn_google_subscription_tnc_promo";
    public static final String GOOGLE_ALL_SUB_TNC = "ryn_google_subscription_tnc_for_all";

    public static final String ACTIVATE_WITH_NEW_KEY = "key_sub_vpn";
    public static final String ENABLE_RETURN_TO_HOST_KEY = "enable_return_to_host_key";
    public static final String ACTIVATION_BY_KEY_ENABLED = "enable_secret_key_activation";
    public static final String HEADER_COUNT = "header_count";
    public static final String RYN_BONUS_REWARDS = "ryn_bonus_rewards";
    public static final String RYN_AD_CONFIG = "ryn_ad_config";
    public static final String RYN_NATIVE_AD_CONFIG = "ryn_native_ad_config";
    public static final String RYN_AD_TIMEOUT = "ryn_ad_timeout";
    public static final String RYN_ADVERTISEMENT_DISPLAY_ALLOWED = "ryn_ad_diplay_allowed";
    public static final String SSL_PROTOCOL = "ssl_protocol";
    public static final String SSL_MULTIPLE_PROTOCOL = "ssl_protocol_array";
    public static final String SERVER_GROUP_NAME="group_name";
    public static final String CIPHER = "ryn_cipher";
    public static final String LOG_ENABLED = "log_enable";
    public static final String MIN_TRAFFIC = "minimum_traffic";
    public static final String SOCKET_TIME_OUT = "socket_time_out";
    public static final String SHUFFLE = "shuffle";
    public static final String REWARD_VALIDITY = "reward_validity";
    public static final String PAD_PROXY_PORT = "pad_proxy_port";
    public static final String ENABLE_LANDING_PAGE = "ryn_enable_landing_page_updated";
    public static final String ENABLE_REWARDED_AD = "ryn_android_enable_rewarded_ad";
    public static final String REVIEW_VERSION_CODE = "kandamrugam_nirbandham_droid";
    public static final String SLIDER_NOTIFICATIONS = "slider_notifications";
    public static final String IMDB_HELP_URL = "imdb_help_url";
    public static final String INTERNET_CHECK_SAMPLE_FILES = "internet_check_sample_files";
    public static final String DEEP_LINK_URL_SUBSCRIBE = "app-vendor.example/vpn-plans";

    public static final String DEBUG_SERVER_LIST = "debug_servers";
    public static final String DEBUG_SSL_PROTOCOL = "debug_ssl_protocol";
    public static final String DEBUG_SSL_MULTIPLE_PROTOCOL = "debug_ssl_protocol_array";
    public static final String DEBUG_CIPHER = "debug_cipher";

    /**
     * Its default is REMOTE_CONFIG_SOURCE_VAL_DEFAULTS, set in initializeMap; the three VAL
     * strings are the values this key is compared with.
     */
    public static String REMOTE_CONFIG_SOURCE = "rconf_access_mode";
    public static String REMOTE_CONFIG_SOURCE_VAL_AWS = "AWS";
    public static String REMOTE_CONFIG_SOURCE_VAL_GOOGLE = "GOOGLE";
    public static String REMOTE_CONFIG_SOURCE_VAL_DEFAULTS = "DEFAULTS";

    public static final String MINIMUM_DATA_TO_HAPPY = "review_min_data_to_happy";
    public static final String MINIMUM_APP_EXPERIENCE = "review_min_app_experience";
    public static final String REVIEW_ASK_FREQUENCY = "review_ask_frequency";

    public static final String HTTP_HEADER = "http_header";
    public static final String DUMMY_PACKET_CONFIG = "dummy_packet_config";
    public static final String CONFIG_FOR_DISABLED_REGION = "configForDisabledRegion";
    public static final String FILE_ANDROID_ASSET_SUBSCRIBE_HTML = "file:///android_asset/subscribe.html";
    public static final String APP_NICK_NAME = "kanda_mrugam";

    /**
     * Written only by setRemoteConfig; getRemoteConfig does not read this field but asks the
     * RemoteConfig singleton each time.
     */
    public static FirebaseRemoteConfig remoteConfig;
    /**
     * setActivityContext updates both references, while setContext updates only currentContext, so
     * the two can point at different objects.
     */
    public static Activity activityContext;
    public static Context currentContext;
    /**
     * Starts false and is only stored and returned here; any effect of the flag lives in the code
     * that calls isFirebaseDisabled.
     */
    private static boolean disableFirebase;
    private static boolean isInitialized = false;
    /**
     * A single shared instance: initializeMap clears and refills it in place rather than replacing
     * it, so references handed out earlier see the refreshed contents.
     */
    private static Map<String, Object> defaultMap = new HashMap<>();
    /**
     * An ArrayList, so the same listener can be registered twice and is then notified twice per
     * onConfigReady.
     */
    private static Collection<RemoteConfigListener> listeners = new ArrayList<>();

    public static void setActivityContext(Activity context) {
        activityContext = context;
        currentContext = context;
    }

    /**
     * FireBaseMessageReciever calls this at the start of each token or message callback, so
     * currentContext may be a service rather than an activity.
     */
    public static void setContext(Context context) {
        currentContext = context;
    }

    public static void shouldDisableFirebase(boolean bDisabled) {
        disableFirebase = bDisabled;
    }

    public static boolean isFirebaseDisabled() {
        return disableFirebase;
    }

    public static Activity getActivityContext() {
        return activityContext;
    }

    public static Context getCurrentContext() {
        return currentContext;
    }

    /**
     * Rebuilding on every call discards any entries added through addDefaults since the last
     * rebuild; the returned map is the live shared instance, not a copy.
     */
    public static Map<String, Object> getConfigDefaults() {
        initializeMap();
        return defaultMap;
    }

    /**
     * Always delegates to RemoteConfig.getInstance(), so whatever was passed to setRemoteConfig
     * has no effect on the value returned.
     */
    public static FirebaseRemoteConfig getRemoteConfig() {
        return RemoteConfig.getInstance().getFirebaseRemoteConfig();
    }

    public static void setRemoteConfig(FirebaseRemoteConfig remoteConfigObj) {
        remoteConfig = remoteConfigObj;
    }

    public static void addListener(RemoteConfigListener listener) {
        listeners.add(listener);
    }

    /**
     * ArrayList.remove drops only the first equal entry, so a listener added twice needs two
     * removals.
     */
    public static void removeListener(RemoteConfigListener listener) {
        listeners.remove(listener);
    }

    /**
     * Listeners run in registration order on the caller's thread; adding or removing a listener
     * from inside onValueChange makes the ArrayList iterator throw
     * ConcurrentModificationException.
     */
    public static void onConfigReady() {
        for (RemoteConfigListener listener : listeners) {
            listener.onValueChange();
        }
    }

    /**
     * Because this is an ordinary method and not a static initializer, it may use keys declared
     * further down the class, since static fields are all assigned during class initialization
     * before any call can reach this.
     */
    public static void initializeMap() {
        // Clearing first makes repeated calls idempotent: the map ends up with exactly the entries
        // below, no matter what was added before.
        defaultMap.clear();
        addDefaults(ACTIVATE_WITH_NEW_KEY, false);
        // The numeric type is part of the contract: this default is a Long, while
        // REVIEW_VERSION_CODE below holds the same number as an Integer, so readers must cast each
        // key to its own type.
        addDefaults(LAST_MANDATORY_VERSION, 101008L);
        addDefaults(VERIFY_URL, "https://verify.lanbeto.com");
        addDefaults(SERVER_TAG, "begin");
        // JSON with three plans under subscriptions_available, SKUs 001, 002 and 003; the
        // HIGHLIGHTED_SUBSCRIPTION_PID default of 001 matches the first entry.
        addDefaults(AVAILABLE_SUBSCRIPTION_LIST, "{\"subscriptions_available\":[{\"title\":\"Monthly Subscription\",\"sku\":\"001\"},{\"title\":\"Three Months\",\"sku\":\"002\"},{\"title\":\"Half Yearly Subscription\",\"sku\":\"003\"}]}");
        // Same shape as the list above, except the third SKU is 0032 instead of 003.
        addDefaults(AVAILABLE_HMS_SUBSCRIPTION_LIST, "{\"subscriptions_available\":[{\"title\":\"Monthly Subscription\",\"sku\":\"001\"},{\"title\":\"Three Months\",\"sku\":\"002\"},{\"title\":\"Half Yearly Subscription\",\"sku\":\"0032\"}]}");
        // Each plan carries title, sku, a numeric price and a numeric validity, giving three
        // entries whose validity values are 30, 90 and 180.
        addDefaults(AVAILABLE_IN_APP_PRODUCTS, "{\"plans_available\": [{\"title\": \"One Month Validity\",\"sku\": \"ryn_one_month\",\"price\": 290,\"validity\": 30 },{\"title\": \"Three Months Validity\",\"sku\": \"ryn_3_month\",\"price\": 750,\"validity\": 90 },{\"title\": \"6 Month Validity\",\"sku\": \"ryn_6_months\",\"price\": 1500,\"validity\": 180}]}");
        addDefaults(HIGHLIGHTED_SUBSCRIPTION_PID, "001");
        addDefaults(HIGHLIGHTED_HMS_SUBSCRIPTION_PID, "001");
        // PORT defaults to the String "2412", whereas PAD_PROXY_PORT and SOCKS_PORT_2 default to
        // Integers, so each is read back with a different getter type.
        addDefaults(PORT, "2412");
        addDefaults(ACTIVATION_BY_KEY_ENABLED, false);
        addDefaults(SUPPORT_WIDGET_ON_LOGIN, false);
        addDefaults(SUPPORT_WIDGET_ON__MAIN, false);
        addDefaults(WHATSAPP_SUPPORT_CONTACT, "910000000000");
        addDefaults(RYN_AD_TIMEOUT, 6L);
        addDefaults(RYN_BONUS_REWARDS, false);
        addDefaults(PAD_PROXY_PORT, 8888);
        addDefaults(BOGUS_PARAM, "code=mode");
        addDefaults(SOCKS_PORT_2, 0);
        addDefaults(ENABLE_INTERSTITIAL_ON_CLICK, false);
        // Integer multiplication, stored as the Integer 30000.
        addDefaults(HTTP_SO_TIMEOUT, 1000 * 30);
        addDefaults(PROTOCOL, "HTTP");
        addDefaults(DUAL_HTTPS_PAIRS, "{}");
        addDefaults(ENABLE_LANDING_PAGE, false);
        addDefaults(ENABLE_REWARDED_AD, false);
        addDefaults(DEBUG_SERVER_LIST, "invalid_server_ip_update_config_or_s3:443");
        // Comma-separated list of eight standard TLS cipher suite names, with no spaces between
        // entries.
        addDefaults(CIPHER, "TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA,TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256,TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA,TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384,TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA,TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256,TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA,TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384");
        // TLSV_1_3 is the protocol name string "TLSv1.3" as used by Java's TLS APIs.
        addDefaults(SSL_PROTOCOL, TLSV_1_3);
        addDefaults(LOG_ENABLED, true);
        addDefaults(MIN_TRAFFIC, 4000L);
        addDefaults(SOCKET_TIME_OUT, 5);
        addDefaults(SHUFFLE, "IP");
        // Filled from appoDeal(), a comma-separated string of six entries.
        addDefaults(ALLOWED_ADS, appoDeal());
        addDefaults(REWARD_VALIDITY, 30L);
        addDefaults(HEADER_COUNT, 1L);
        addDefaults(NO_FILL_RELOAD_DELAY, 5L);
        addDefaults(NO_FILL_MANAGED_DELAY, 10L);
        addDefaults(AD_NETWORK_ERROR_DELAY, 10);
        addDefaults(MERGE_RESUME_ADS, false);
        addDefaults(PROMOTIONAL_VALIDITY, 2880L);
        addDefaults(IS_PROMOTIONAL_USER, false);
        addDefaults(ON_BOARD_UI_TIMEOUT_IN_MINUTS, 15);
        addDefaults(REVIEW_VERSION_CODE, 101008);
        addDefaults(RYN_ADVERTISEMENT_DISPLAY_ALLOWED, "[]");
        addDefaults(GOOGLE_PROMO_SUB_TNC, "[]");
        addDefaults(GOOGLE_ALL_SUB_TNC, "[]");
        // The L suffix makes this a Long of 15000, unlike HTTP_SO_TIMEOUT above, which stays an
        // Integer.
        addDefaults(GOOGLE_NATIVE_AD_REFRESH_TIMEOUT, 1000 * 15L);
        addDefaults(REFRESH_BUTTON_ON__MAIN, true);
        addDefaults(BASE_COUNTRIES, "ae");
        addDefaults(SLIDER_NOTIFICATIONS, "{}");
        addDefaults(IS_PROMO_LABEL_ENABLED, false);
        // Defaults to false, so code reading it before any remote values arrive sees the remote
        // config as not yet loaded.
        addDefaults(IS_REMOTE_CONFIG_LOADED, false);
        addDefaults(IS_PROMO_ENABLED, true);
        addDefaults(PROMO_CANCELED, "");
        addDefaults(LANBETO_FOR_EXTENSION, true);
        // Records that values come from this table until a remote source overrides the key.
        addDefaults(REMOTE_CONFIG_SOURCE, REMOTE_CONFIG_SOURCE_VAL_DEFAULTS);
        addDefaults(ADDITIONAL_REWARD_VALIDITY, 30L);
        addDefaults(EXTEND_REWARDED_VALIDITY_ENABLED, false);
        addDefaults(ENABLE_SPOTLIGHT_EXTEND_VALIDITY, false);
        addDefaults(SUBSCRIPTION_TRIAL_BLOCKED_CURRENCIES, "INR");
        addDefaults(PROTOCOL_FALLBACK_ANDROID_6_7, "");
        addDefaults(SSL_MULTIPLE_PROTOCOL, "[]");
        addDefaults(DEBUG_SSL_MULTIPLE_PROTOCOL, "[]");
        addDefaults(MIN_REQ_DOWNLOAD_SIZE_AFTER_2_MINS, 200L);
        addDefaults(MIN_REQ_UPLOAD_SIZE_AFTER_2_MINS, 200L);
        addDefaults(LOG_USER_INTERACTION_ENABLED, false);
        addDefaults(DEBUG_PROTOCOL, "DUAL_HTTPS");
        addDefaults(USE_DEBUG, true);
        addDefaults(DEFAULT_LANDING_PAGE, FILE_ANDROID_ASSET_SUBSCRIBE_HTML);
        addDefaults(AD_REQUEST_COMPLETED_PERCENTAGE, 50L);
        addDefaults(AD_LOADER_TIMEOUT, 8L);
        addDefaults(AD_LOADER_TEXT, "Granting access ...");
        addDefaults(ENABLE_ASK_REVIEW, false);
        addDefaults(MINIMUM_APP_EXPERIENCE, 7);
        addDefaults(REVIEW_ASK_FREQUENCY, 30);
        addDefaults(MINIMUM_DATA_TO_HAPPY, 50);
        // JSON with iterations 0 and packetSize 0 by default, alongside a delay of 200.
        addDefaults(DUMMY_PACKET_CONFIG, "{\"iterations\":0,\"delay\":200,\"packetSize\":0}");
        addDefaults(HTTP_HEADER, "");
        addDefaults(CONFIG_FOR_DISABLED_REGION, "{}");
        // JSON text, not a Boolean: readers must parse isSNIRequired out of the string.
        addDefaults(SNI, "{\"isSNIRequired\":false}");
        addDefaults(ENABLE_REMOVE_BANNER_AD_BUTTON, false);
        addDefaults(ENABLE_APP_DETAILS, true);
        addDefaults(SHOW_APPLE_AD, false);
        addDefaults(USE_FOR_FREE_AD_TYPE, "REWARDED");
    }

    /**
     * A put into the shared map, so a repeated key keeps only the latest value; entries added from
     * outside survive only until the next initializeMap or getConfigDefaults call.
     */
    public static void addDefaults(String key, Object value) {
        defaultMap.put(key, value);
    }

    /**
     * Supplies the default for ALLOWED_ADS as one comma-separated string; readers split it
     * themselves.
     */
    private static String appoDeal() {
        return "YOUR_FB_PLACEMENT_ID_1,appodeal_reward,/YOUR_NETWORK_CODE/YOUR_REWARD_INTERSTITIAL_UNIT,YOUR_FB_PLACEMENT_ID_2,appodeal_launch,/YOUR_NETWORK_CODE/YOUR_LAUNCH_RESUME_UNIT";
    }

    /**
     * Keys declared below the methods still hold their values before initializeMap can run, since
     * the class is fully initialized before any static method call.
     */
    public static final String ENABLE_ASK_REVIEW = "ryn_ask_review_enabled";

    public static String VERSION = "2.0";


    public static String EVENT_SUBS_PURCHASE = "subscription_purchase";

    public static String DEBUG_AD_INTERSTITIAL = "ca-app-pub-3940256099942544/1033173712";
    public static String ENABLE_INTERSTITIAL_ON_CLICK = "ryn_enable_interstitial_onclick";
    public static String ALLOWED_ADS = "ryn_allowed_ads";
    public static String HTTP_SO_TIMEOUT = "http_remote_so_timeout";
    public static String DEFAULT_LANDING_PAGE = "default_landing_page_url";
    public static final String AD_LOADER_TEXT = "ad_loader_text";

    public static String GOOGLE_NATIVE_AD_REFRESH_TIMEOUT = "google_native_ad_refresh_timout";
    public static String SUPPORT_WIDGET_ON_LOGIN = "enable_support_widget_on_login";
    public static String SUPPORT_WIDGET_ON__MAIN = "enable_support_widget_on_main_screen";
    public static String REFRESH_BUTTON_ON__MAIN = "enable_refresh_button_on_main_screen";
    public static final String BASE_COUNTRIES = "base_countries";

    public static final String WHATSAPP_SUPPORT_CONTACT = "whatsapp_support_contact";

    public static String SOCKS_PORT_2= "socks_port2_ryn";

    public static final String ADDITIONAL_REWARD_VALIDITY = "additional_reward_validity";
    public static final String EXTEND_REWARDED_VALIDITY_ENABLED = "enable_extend_rewarded_validity";
    public static final String ENABLE_SPOTLIGHT_EXTEND_VALIDITY = "enable_spotlight_extend_validity";
    public static String SUBSCRIPTION_TRIAL_BLOCKED_CURRENCIES = "google_sub_trial_blocked_currencies";
    public static final String PROTOCOL_FALLBACK_ANDROID_6_7 = "protocol_fallback_for_android_6_and_7";
    public static final String MIN_REQ_DOWNLOAD_SIZE_AFTER_2_MINS = "min_expected_download_size_after_2_mins";
    public static final String MIN_REQ_UPLOAD_SIZE_AFTER_2_MINS = "min_expected_upload_size_after_2_mins";
    public static final String LOG_USER_INTERACTION_ENABLED="log_user_interactions_enabled";

    public static final String DEBUG_PROTOCOL = "debug_protocol";
    public static String USE_DEBUG = "use_debug";
    public static final String AD_REQUEST_COMPLETED_PERCENTAGE = "ad_request_completed_percentage";
    public static final String AD_LOADER_TIMEOUT = "ad_loader_timeout";

    public static final String DUAL_HTTPS_CONFIG = "ryn_dual_https_config";
    public static final String DUAL_HTTPS_PAIRS = "dual_https_pairs";
    public static final String TLSV_1_3 = "TLSv1.3";

    public static String IS_PROMO_ENABLED = "is_promo_enabled";
    public static String IS_PROMO_LABEL_ENABLED = "is_promo_label_enabled";
    public static String IS_REMOTE_CONFIG_LOADED = "is_rc_loaded";
    public static String PROMO_CANCELED = "promo_canceled";
    public static final String LANBETO_FOR_EXTENSION = "lanbeto_for_extension";


    public static final String NO_FILL_RELOAD_DELAY = "no_fill_delay";
    public static final String NO_FILL_MANAGED_DELAY = "no_fill_managed_delay";
    public static final String AD_NETWORK_ERROR_DELAY = "ad_network_error_delay";
    public static final String MERGE_RESUME_ADS = "merge_resume_ads";
    public static final String PROMOTIONAL_SUBSCRIPTION_LIST = "ryn_promotional_subs_list";

    public static final String RECOMMENDED_SKU_PROMOTIONAL = "ryn_promotional_sub_sku";
    public static final String PROMOTIONAL_VALIDITY = "ryn_promotional_validity";
    public static final String IS_PROMOTIONAL_USER = "ryn_is_promotional_user";

    public static final String ON_BOARD_UI_TIMEOUT_IN_MINUTS = "ryn_on_board_ui_timeout_in_minutes";
    /**
     * The action used by FireBaseMessageReciever.broadcastServerUpdateByPush; receivers must
     * register for this exact string.
     */
    public static final String BROADCAST_SERVER_UPDATE_BY_PUSH = "com.koduvally.app23.broadcast.on_server_update_by_push";

    public static final String SNI = "sni";
    public static final String ENABLE_REMOVE_BANNER_AD_BUTTON = "enable_remove_banner_ad_button";
    public static final String ENABLE_APP_DETAILS = "enable_app_details";
    public static final String SHOW_APPLE_AD = "show_apple_ad";
    public static final String USE_FOR_FREE_AD_TYPE ="ad_use_for_free_type";
}
