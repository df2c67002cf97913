/*
 * Drives the main VPN screen: setup() wires the connect button, the legal links, the WhatsApp
 * support button and the ad placements, while a tap on the connect area becomes a state check, a
 * remote-config fetch and a config-generation step before the tunnel is switched. A tap runs
 * onClick, then a VPNMonitor state check, then RCFetcher.fetch with this controller as listener,
 * then RCFetchSuccess or RCFetchFailed, then toggleVpnConnectivity and finally
 * VPNMonitor.switchCurrentState. Tunnel state reports arrive through VPNCurrentState, which
 * updates the button and may show an interstitial. The readyToConnect and vpnState fields are
 * shared by the tap path and these callbacks, and setup() looks views up by id, so the activity's
 * layout must already contain them.
 */
package com.wireguard.android.app.controller

import Uz.Ts897

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.AppCompatImageButton
import androidx.lifecycle.lifecycleScope

import com.lanbeto.ads.display.DisplayManager
import com.lanbeto.ads.display.InterstitialPlacementBuilder
import com.lanbeto.ads.display.NativeAdListener
import com.lanbeto.ads.display.NativePlacementBuilder
import com.lanbeto.ads.display.RewardedPlacementBuilder
import com.lanbeto.ads.nativetemplates.NativeTemplateStyle
import com.lanbeto.ads.nativetemplates.TemplateView
import com.google.android.gms.ads.nativead.NativeAd
import com.google.gson.Gson
import com.torvovex.config.DummyPacketConfig
import com.torvovex.config.ProxyBuilder
import com.torvovex.config.ProxySettings
import com.torvovex.model.NetworkAddress
import com.wireguard.android.R
import com.wireguard.android.app.activity.LaunchActivity
import com.wireguard.android.app.activity.MainActivity
import com.wireguard.android.app.activity.WebViewActivity
import com.wireguard.android.app.interfaces.EndpointHandler
import com.wireguard.android.app.interfaces.GetCurrentState
import com.wireguard.android.app.interfaces.RCFetchListner
import com.wireguard.android.app.interfaces.VPNStateChangeListener
import com.wireguard.android.app.remoteconfig.RCFetcher
import com.wireguard.android.app.remoteconfig.RCValues
import com.wireguard.android.app.servers.EndPointHelper
import com.wireguard.android.app.servers.ServerConfigManager
import com.wireguard.android.app.utils.AppManager
import com.wireguard.android.app.utils.ConnectButton
import com.wireguard.android.app.utils.CustomConfig
import com.wireguard.android.app.utils.Flash
import com.wireguard.android.app.utils.ProxyManager
import com.wireguard.android.app.utils.Storage
import com.wireguard.android.app.utils.VPNMonitor
import com.wireguard.android.backend.GoBackend
import com.wireguard.android.backend.Tunnel
import com.wireguard.android.util.ShareOnWAP

import kotlinx.coroutines.launch

/**
 * Serves as the connect area's click listener, as the listener for the config fetches it starts
 * from a tap, and as a receiver of tunnel state and status text.
 */
class MainActivityController(val mActivity: MainActivity) : View.OnClickListener,
    RCFetchListner,
    VPNStateChangeListener {
    /**
     * Tap debounce: it is cleared once a tap's inner state check is registered and set again 1000
     * ms later on the main looper, and taps in that window only get a "Please wait..." toast.
     */
    var readyToConnect = true
    /**
     * Last known tunnel state, starting at DOWN; VPNCurrentState compares against it to tell a
     * real disconnect from a repeated DOWN report.
     */
    var vpnState = Tunnel.State.DOWN

    /**
     * A fetch that succeeds and one that fails both continue to toggleVpnConnectivity, so a failed
     * fetch still connects with whatever values RCFetcher.RC already holds.
     */
    override fun RCFetchSuccess() {
        toggleVpnConnectivity()
    }

    override fun RCFetchFailed() {
        // Any throwable from reading the fetch info or logging is swallowed, so the toggle below
        // always runs.
        try {
            val bundle = Bundle()
            bundle.putLong(
                "last_fetch", RCFetcher.RC.info.fetchTimeMillis
            )
            AppManager.instance.analyticsObj?.logEvent("rc_failed", bundle)
        } catch (_: Throwable) {
        }
        toggleVpnConnectivity()

    }

    override fun VPNCurrentState(state: Tunnel.State) {
        if (state == Tunnel.State.UP) {
            ConnectButton.connected("Connection Secured")
            showAd()
        } else if (state == Tunnel.State.DOWN) {
            ConnectButton.disconnected("Tap to Connect")
            // The ad follows DOWN only when the previous state was UP; for example UP then DOWN
            // shows an ad, while DOWN then DOWN does not.
            if (vpnState == Tunnel.State.UP) {
                showAd()
            }
        }
        // Assigned after the comparison above so that the check sees the previous state; states
        // other than UP and DOWN only update this field.
        vpnState = state
    }

    override fun VPNCurrentStatusText(text: String) {
        ConnectButton.updateText(text)
    }

    override fun onClick(view: View?) {
        var proxySetting: ProxySettings? = null
        if (!ProxyManager.isEnabled()) {
            println("tunnel proxy disabled")
        } else {
            println("tunnel_proxy : app is starting proxy")
            // Numeric values are read as doubles and truncated by toInt, so 30.9 becomes 30, and
            // SOCKET_TIME_OUT feeds both httpSoTimeout and socketTimeOut; the two JSON strings are
            // parsed by Gson, which throws on malformed JSON and so ends the tap here.
            proxySetting =
                ProxyBuilder().proxyPort(RCFetcher.RC.getDouble(RCValues.PROXY_LOCAL_PORT).toInt())
                    .cipher(RCFetcher.RC.getString(RCValues.CIPHER))
                    .dummyPacketConfig(
                        Gson().fromJson(
                            RCFetcher.RC.getString(RCValues.DUMMY_PACKET_CONFIG),
                            DummyPacketConfig::class.java
                        )
                    )
                    .headerCount(RCFetcher.RC.getDouble(RCValues.HEADER_COUNT).toInt())
                    .httpHeader(RCFetcher.RC.getString(RCValues.HTTP_HEADER))
                    .httpSoTimeout(RCFetcher.RC.getDouble(RCValues.SOCKET_TIME_OUT).toInt())
                    .protocol(RCFetcher.RC.getString(RCValues.PROTOCOL))
                    .serverAddress(NetworkAddress("someip", 443))
                    .socketTimeOut(RCFetcher.RC.getDouble(RCValues.SOCKET_TIME_OUT).toInt())
                    .sslMultipleProtocol(
                        Gson().fromJson(
                            RCFetcher.RC.getString(RCValues.SSL_MULTIPLE_PROTOCOL),
                            Array<String>::class.java
                        )
                    )
                    .notificationID(1).build()
        }
        GoBackend.proxySettings = proxySetting
        // The outer check only gates on readyToConnect, and the inner check does the work with a
        // fresh state reading.
        VPNMonitor.getInstance().checkCurrentState(object : GetCurrentState {
            override fun currentState(state: Tunnel.State) {
                if (readyToConnect) {
                    VPNMonitor.getInstance().checkCurrentState(object : GetCurrentState {
                        override fun currentState(state: Tunnel.State) {
                            Log.i("current_state", state.toString())
                            Storage.instance.countConnectionAttemptCount(state)
                            // From DOWN it may reset the stored endpoint, then fetches config with
                            // this controller as listener, so the connect continues in
                            // RCFetchSuccess or RCFetchFailed; any other state stops the VPN in a
                            // lifecycle coroutine and stops the proxy.
                            if (state == Tunnel.State.DOWN) {
                                if (RCFetcher.RC.getBoolean(RCValues.APP_NEW_CONFIG_ALWAYS)) {
                                    Storage.instance.resetEndPoint()
                                }
                                ConnectButton.updating("Updating settings...")
                                RCFetcher.instance.fetch(this@MainActivityController)

                            } else {
                                mActivity.lifecycleScope.launch {
                                    VPNMonitor.getInstance().stopVPN()
                                }
                                VPNMonitor.getInstance().stopProxy()
                                mActivity.runOnUiThread(Runnable { })
                            }
                        }
                    })
                    // Cleared right after the inner check is registered, not after it answers, so
                    // the 1000 ms window starts at the tap.
                    readyToConnect = false
                    Handler(Looper.getMainLooper()).postDelayed({
                        readyToConnect = true
                    }, 1000)
                } else {
                    Flash.makeText(
                        mActivity, "Please wait...", Toast.LENGTH_SHORT
                    )
                }

            }
        })

    }

    /**
     * Prepares the screen once views exist: syncs the button with the tunnel, wires the links and
     * buttons, starts the configured ads, records the first open time and starts a background
     * config fetch.
     */
    fun setup() {
        ConnectButton.init(mActivity)

        // The initial sync only sets the connected text for UP and, unlike VPNCurrentState, shows
        // no ad.
        VPNMonitor.getInstance().checkCurrentState(object : GetCurrentState {
            override fun currentState(state: Tunnel.State) {
                vpnState = state
                if (vpnState == Tunnel.State.UP) {
                    ConnectButton.connected("Connection Secured")
                }
            }
        })
        val mTerms = mActivity.findViewById<TextView>(R.id.terms_conditions)
        val mPrivacy = mActivity.findViewById<TextView>(R.id.privacy_policy)

        // Guarded so that calling setup again leaves an existing listener in place; the same holds
        // for the privacy link and the connect area.
        if (!mTerms.hasOnClickListeners()) {
            mTerms.setOnClickListener {
                mActivity.startActivity(
                    Intent(
                        mActivity, WebViewActivity::class.java
                    ).putExtra(WebViewActivity.LABEL, WebViewActivity.TERMS_AND_CONDITIONS)
                )
            }
        }
        if (!mPrivacy.hasOnClickListeners()) {
            mPrivacy.setOnClickListener {
                mActivity.startActivity(
                    Intent(
                        mActivity, WebViewActivity::class.java
                    ).putExtra(WebViewActivity.LABEL, WebViewActivity.PRIVACY_POLICY)
                )
            }
        }

        val supportButton = mActivity.findViewById<AppCompatImageButton>(R.id.btn_support)
        val helpLayout = mActivity.findViewById<RelativeLayout>(R.id.lyt_help)
        // When WhatsApp support is off, the help layout keeps the visibility from its layout file
        // and the button gets no listener.
        if(ShareOnWAP.isWhatsAppEnabled()) {
            helpLayout.visibility = View.VISIBLE
            supportButton.setOnClickListener {
                ShareOnWAP(mActivity).contactWhatsApp()
            }
        }

        // A refresh value of 0 turns the top native ad off, and any other value is the refresh
        // period in seconds, narrowed to Int.
        if(RCFetcher.RC.getLong(RCValues.AD_NATIVE_TOP_REFRESH) == 0L){
            Log.i("LanbeToX", "AdTop disabled")
        } else {
            Log.i("LanbeToX", "loadNativeAd top")
            val placement = NativePlacementBuilder().name("top_connect")
                .toBeShownOnActivity(mActivity)
                .refreshRateInSeconds(RCFetcher.RC.getLong(RCValues.AD_NATIVE_TOP_REFRESH).toInt())
                .adListener { ad, isLoadedFromCache -> }
                .build()
            DisplayManager.getInstance().showNativeAd(placement, mActivity)
        }

        if(RCFetcher.RC.getLong(RCValues.AD_NATIVE_BOTTOM_REFRESH) == 0L){
            Log.i("LanbeToX", "AdBottom disabled")
        } else {
            Log.i("LanbeToX", "loadNativeAd bottom")
            val placement = NativePlacementBuilder().name("bellow_connect")
                .toBeShownOnActivity(mActivity)
                .refreshRateInSeconds(RCFetcher.RC.getLong(RCValues.AD_NATIVE_BOTTOM_REFRESH).toInt())
                .adListener(object: NativeAdListener{
                    override fun onAdRecieved(
                        ad: NativeAd?,
                        isLoadedFromCache: Boolean
                    ) {
                        // Looked up on each delivered ad, made visible, styled with a white
                        // background and then given the ad.
                        val template: TemplateView = mActivity.findViewById(R.id.native_ad_template_bottom)
                        Log.i("LanbeToX", "Ad Loaded bottom")

                        template.visibility = View.VISIBLE

                        val style =
                            NativeTemplateStyle.Builder().withMainBackgroundColor(ColorDrawable(Color.parseColor("#ffffff")))
                                .build()

                        template.visibility = View.VISIBLE
                        template.setStyles(style)
                        template.setNativeAd(ad)
                    }
                })
                .build()
            DisplayManager.getInstance().showNativeAd(
                placement,
                mActivity
            )
        }

        // A frequency of 0 skips the welcome ad; a WELCOME_AD_TYPE of exactly "reward" picks a
        // rewarded placement and any other value an interstitial, both capped by that frequency in
        // seconds and with no loader shown.
        if (RCFetcher.RC.getLong(RCValues.AD_WELCOME_FREQUENCY) != 0L) {
            val placement = if (
                RCFetcher.RC.getString(RCValues.WELCOME_AD_TYPE) == "reward"
            ) {
                RewardedPlacementBuilder()
                    .name("welcomeAd_reward")
                    .showLoaderTillAdIsReady(false)
                    .loaderTimeOutInSeconds(10)
                    .frequencyCapInSeconds(RCFetcher.RC.getLong(RCValues.AD_WELCOME_FREQUENCY))
                    .build()
            } else {
                InterstitialPlacementBuilder()
                    .name("welcomeAd")
                    .showLoaderTillAdIsReady(false)
                    .loaderTimeOutInSeconds(10)
                    .frequencyCapInSeconds(RCFetcher.RC.getLong(RCValues.AD_WELCOME_FREQUENCY))
                    .build()
            }
            println("lanbeto - welcome type = ${placement.getPlacementName()}")
            DisplayManager.getInstance().showAd(placement)
            Ts897.a()
        }

        Storage.instance.setAppFirstOpenTime()

        val vpnBtn = mActivity.findViewById<LinearLayout>(R.id.vpn_connect_outer)
        if (!vpnBtn.hasOnClickListeners()) {
            vpnBtn.setOnClickListener(this)
        }

        mActivity.findViewById<TextView>(R.id.app_version).text = " VER : 20.57.4"

        // The outcome of this fetch is ignored here; it does not lead to toggleVpnConnectivity the
        // way a tap's fetch does.
        RCFetcher.instance.fetch(object : RCFetchListner {
            override fun RCFetchSuccess() {
            }

            override fun RCFetchFailed() {
            }
        })
    }

    /**
     * Shows the connect interstitial with a loader until it is ready, capped by
     * AD_CONNECT_FREQUENCY in seconds, and a value of 0 turns it off.
     */
    fun showAd() {
        if(RCFetcher.RC.getLong(RCValues.AD_CONNECT_FREQUENCY) == 0L) {
          return
        }
        val placement = InterstitialPlacementBuilder()
            .name("vpnConnected")
            .showLoaderTillAdIsReady(true)
            .frequencyCapInSeconds(RCFetcher.RC.getLong(RCValues.AD_CONNECT_FREQUENCY))
            .build()
        DisplayManager.getInstance().showAd(placement)
        Ts897.a()
    }

    fun toggleVpnConnectivity() {
        // With no config, it requests a new endpoint and returns without switching; endpointReady
        // re-enters this method on the UI thread, which repeats until generateConfig returns
        // non-null or the endpoint fails.
        if (CustomConfig.generateConfig() == null) {
            ConnectButton.updating("Config is generating...")
            EndPointHelper.instance.newEndPoint(object : EndpointHandler {
                override fun endpointFailed() {
                    ConnectButton.disconnected("Config failed to update")
                }

                override fun endpointReady(endpoint: String) {
                    ConnectButton.updating("New config applied.")
                    mActivity.runOnUiThread(Runnable { toggleVpnConnectivity() })
                }
            })
            return
        }
        // The panels and info text change only while the activity is alive, but switchCurrentState
        // below runs either way.
        if(!mActivity.isDestroyed && !mActivity.isFinishing) {
            mActivity.findViewById<LinearLayout>(R.id.lower_panel_1).visibility = View.GONE
            mActivity.findViewById<LinearLayout>(R.id.lower_panel_2).visibility = View.VISIBLE

            val infoTv = mActivity.findViewById<TextView>(R.id.infoTextView)
            // A null connection setting is concatenated as the text "null", for example "IP :
            // null".
            infoTv.text = "VER : 20.57.4 / IP : " + Storage.instance.getConnectionSettings()?.IP + " / PROXY : " + (if (
                ProxyManager.isEnabled()
            ) RCFetcher.RC.getString(RCValues.PROTOCOL) else "OFF") + " / TAG : " + ServerConfigManager.getInstance().getTag()
        }
        VPNMonitor.getInstance().switchCurrentState()
    }

    /**
     * A value of 0 turns the check off; otherwise, when Storage.validateAdCache rejects the cache
     * for that interval, the cache is updated and LaunchActivity is started.
     */
    fun validateAdCache() {
        if(RCFetcher.RC.getLong(RCValues.AD_CACHE_UPDATE) == 0L) {
            return
        }
        if(!Storage.instance.validateAdCache(RCFetcher.RC.getLong(RCValues.AD_CACHE_UPDATE))) {
            Storage.instance.updateAdCache()
            mActivity.startActivity(
                Intent(
                    mActivity, LaunchActivity::class.java
                )
            )
        }
    }
}
