/*
 * Names every Remote Config key the app reads and builds the in-app default for most of them.
 * RCFetcher's companion calls initialize before it creates the fetcher, and the fetcher hands
 * getDefaults to Firebase. Any value read before a successful fetch therefore comes from this map.
 */
package com.wireguard.android.app.remoteconfig

class RCValues {
   companion object {
      /**
       * This map is shared and mutable, and getDefaults hands out this same map rather than a
       * copy. A later setDefaults call changes what it holds, but the change reaches Firebase only
       * if getDefaults is passed to it again.
       */
      private val defaultValues: HashMap<String, Any> = HashMap()
      const val IS_REMOTE_CONFIG_LOADED = "app_is_remote_config_loaded"
      const val APP_SERVER_CONFIG = "app_server_config"
      const val APP_CONFIG_GENERATE_API_URL = "app_server_generate_config_url"
      const val APP_MAX_SESSION_TIME = "app_max_session_time"
      const val APP_NEW_CONFIG_ALWAYS = "app_apply_new_config_always"
      const val APP_MIN_VERSION = "app_min_version"
      const val APP_REVIEW_MODE = "app_review_mode"
      const val APP_PRIVACY_POLICY = "app_privacy_policy"
      const val APP_TERMS_AND_CONDITIONS = "app_terms_and_conditions"

      const val AD_LOADER_TIMEOUT = "ad_loader_timeout"
      const val AD_WELCOME_FREQUENCY = "ad_welcome_frequency"
      const val AD_CONNECT_FREQUENCY = "ad_connect_frequency"
      const val AD_NATIVE_TOP_REFRESH = "ad_native_top_refresh_rate"
      const val AD_NATIVE_BOTTOM_REFRESH = "ad_native_bottom_refresh_rate"
      const val AD_CACHE_UPDATE = "ad_cache_update"
      const val AD_LOADER_TEXTS = "ad_loader_texts"

      const val HTTP_HEADER = "http_header"
      const val SOCKET_TIME_OUT = "socket_time_out"
      const val HTTP_SO_TIMEOUT = "http_remote_so_timeout"
      const val HEADER_COUNT = "header_count"

      const val CIPHER = "spl_cipher"
      const val SSL_MULTIPLE_PROTOCOL = "spl_ssl_protocol_array"
      const val PROTOCOL = "spl_protocol"

      const val WHATSAPP_SUPPORT_CONTACT = "spl_whatsapp_support_contact"

      const val PROXY_ENABLE = "enable_proxy"
      const val PROXY_LOCAL_PORT = "spl_proxy_local_port"
      const val PROXY_ENABLE_AREAS = "app_proxy_enabled_areas"

      const val WELCOME_AD_TYPE = "spl_welcome_ad_type"

      const val FIREBASE_LOCALE_COUNTRY = "firebase_locale_country"
      const val DUMMY_PACKET_CONFIG = "dummy_packet_config"

      // App Review
      const val ENABLE_ASK_REVIEW = "spl_ask_review_enabled"
      const val MINIMUM_APP_EXPERIENCE = "review_min_app_experience"
      const val MINIMUM_DATA_TO_HAPPY = "review_min_data_to_happy"
      const val REVIEW_ASK_FREQUENCY = "review_ask_frequency"

      /**
       * Clearing first makes repeated calls start from an empty map. Each setDefaults call then
       * overwrites by key, so a key listed twice keeps its last value. HTTP_HEADER,
       * WHATSAPP_SUPPORT_CONTACT and DUMMY_PACKET_CONFIG get no entry here.
       */
      fun initialize() {
         defaultValues.clear()
         setDefaults(IS_REMOTE_CONFIG_LOADED, false)
         // This is an empty JSON array, so before any fetched value exists
         // ServerConfigManager.updateConfig receives an empty list.
         setDefaults(APP_SERVER_CONFIG, "[]")
         // A URL template that still contains the literal {{endpoint}} token.
         setDefaults(APP_CONFIG_GENERATE_API_URL, "https://{{endpoint}}/globalApiGetConfig")
         setDefaults(APP_MAX_SESSION_TIME, 60);
         setDefaults(APP_NEW_CONFIG_ALWAYS, false);
         setDefaults(APP_MIN_VERSION, 0);
         setDefaults(APP_REVIEW_MODE, 20574);
         setDefaults(APP_PRIVACY_POLICY, "")
         setDefaults(APP_TERMS_AND_CONDITIONS, "")

         setDefaults(AD_LOADER_TIMEOUT, 8)
         setDefaults(AD_WELCOME_FREQUENCY, 60)
         setDefaults(AD_CONNECT_FREQUENCY, 60)
         setDefaults(AD_NATIVE_TOP_REFRESH, 15)
         setDefaults(AD_NATIVE_BOTTOM_REFRESH, 15)
         setDefaults(AD_CACHE_UPDATE, 60)
         // A JSON array of eight status strings, stored as a single string value.
         setDefaults(AD_LOADER_TEXTS, "[\"Loading Context...\",\"Existing Context Found...\",\"Determining better server...\",\"Checking Ping time...\",\"Checking network speed...\",\"Ideal Context and Server found\",\"System Loading...\",\"Loading completed.\"]")

         setDefaults(HTTP_SO_TIMEOUT, 30000)
         setDefaults(HEADER_COUNT, 1)
         setDefaults(SOCKET_TIME_OUT, 5)

         // A single comma-separated string of eight TLS cipher suite names, covering both ECDSA
         // and RSA variants.
         setDefaults(CIPHER, "TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA,TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256,TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA,TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384,TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA,TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256,TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA,TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384")
         setDefaults(SSL_MULTIPLE_PROTOCOL, "[]")
         setDefaults(PROTOCOL, "HTTP")
         setDefaults(PROXY_LOCAL_PORT, 5657)
         setDefaults(PROXY_ENABLE, false)

         setDefaults(ENABLE_ASK_REVIEW, false)
         setDefaults(MINIMUM_APP_EXPERIENCE, 7)
         setDefaults(REVIEW_ASK_FREQUENCY, 30)
         setDefaults(MINIMUM_DATA_TO_HAPPY, 50)
         // A JSON object whose timezones and countries arrays are empty by default.
         setDefaults(PROXY_ENABLE_AREAS, "{\"timezones\":[],\"countries\":[]}")

         setDefaults(FIREBASE_LOCALE_COUNTRY, "NONE")

         setDefaults(WELCOME_AD_TYPE, "c")
      }

      /**
       * The map accepts any value, though only Boolean, Int and String values are used above.
       */
      fun setDefaults(key: String, newItem: Any) { defaultValues[key] = newItem }
      fun getDefaults(): Map<String, Any> = defaultValues
   }
}
