/*
 * Runs the main screen of a VPN client, with a phone layout and a TV layout chosen from the UI
 * mode. onCreate builds the screen, binds to OpenVPNService and registers the activity as a VPN
 * state, byte-count and remote-config listener. Connect taps go through processConnectionClick to
 * either startVpn or disconnect. VPN state callbacks come back through updateState into
 * statusUpdation, which redraws the button and writes the static CURRENT_STATUS that the next tap
 * reads. The activity also shows remaining validity for the stored auth mode, runs a countdown for
 * mode 444 and sends the user back to the launcher screen when access is invalid or expired.
 */
package de.blinkt.openvpn.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.UiModeManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.widget.ImageViewCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lanbeto.ads.display.AdCompletion;
import com.lanbeto.ads.display.BannerEvent;
import com.lanbeto.ads.display.BannerPlacement;
import com.lanbeto.ads.display.BannerPlacementBuilder;
import com.lanbeto.ads.display.DisplayManager;
import com.lanbeto.ads.error.PlacementDisplayStatus;
import com.lanbeto.ads.nativetemplates.NativeTemplateStyle;
import com.lanbeto.ads.nativetemplates.TemplateView;
import com.bumptech.glide.Glide;
import com.github.ybq.android.spinkit.SpinKitView;
import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.firebase.FirebaseApp;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.mitavio.ads.SplAdManager;
import com.mitavio.ads.SplPlacementManager;
import com.mitavio.analytics.Events;
import com.mitavio.analytics.FireBaseEventLogger;
import com.mitavio.analytics.UserInteractions;
import com.mitavio.config.BrowserAdSettings;
import com.mitavio.helper.Handler;
import com.mitavio.helper.NetworkStatusListener;
import com.mitavio.helper.ShareOnWAP;
import com.mitavio.helper.SpotLightHelper;
import com.mitavio.helper.Utils;
import com.mitavio.landing.LandingActivity;
import com.mitavio.migration.Migration;
import com.mitavio.migration.RemoteConfigListener;
import com.mitavio.notifications.RynNotifications;
import com.mitavio.promotions.PromoListeners;
import com.mitavio.promotions.PromoManager;
import com.mitavio.review.ReviewPrompter;
import com.mitavio.servers.ServerConfig;
import com.mitavio.servers.ServerLocationSet;
import com.mitavio.servers.ServerSelectionManager;
import com.mitavio.servers.ServerUpdation;
import com.mitavio.vpn.client.ClientOnLaunchListener;
import com.mitavio.vpn.client.VPNClientLauncher;
import com.mitavio.widget.ServerSelectionWidget;

import de.blinkt.openvpn.Configuration;
import de.blinkt.openvpn.Helper;
import de.blinkt.openvpn.R;
import de.blinkt.openvpn.Storage;
import de.blinkt.openvpn.adapter.TvCountrySelectAdapter;
import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.IOpenVPNServiceInternal;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.core.VpnStatus;
import de.blinkt.openvpn.views.SliderNotificationManager;

import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import tipz.browservio.webview.tabbies.BrowserActivity;

/**
 * VpnStatus calls back into updateState and updateByteCount, Configuration calls onValueChange,
 * and PromoManager answers lookForPromo through the two promo callbacks.
 */
public class ExecutorActivity extends FragmentActivity implements VpnStatus.StateListener, VpnStatus.ByteCountListener ,
        RemoteConfigListener, NetworkStatusListener ,PromoListeners {
    TextView tvVpnStatus;
    /**
     * Request code handed to requestPermissions when asking for the notification permission.
     */
    private static final int RESULT_PERMISSION = 395;
    /**
     * Holds the one countdown for rewarded validity. startCountDown cancels any earlier timer
     * before it replaces this reference.
     */
    CountDownTimer cTimer = null;
    String whatsappSupportContact = null;
    Activity mActivity;
    CardView btnSupport, cvBuyFullVersion;
    /**
     * Static, so it is shared by every instance and survives a recreated activity. Only
     * statusUpdation writes it, and the connect handlers read it to choose between connecting and
     * disconnecting. Its DISCONNECTED start value makes the first tap connect.
     */
    public static STATUS CURRENT_STATUS = STATUS.DISCONNECTED;
    Context mContext;
    private boolean deviceTVFlag;

    /**
     * Most recently created instance, set in onCreate. stopButtonTriggered and the promo callbacks
     * act on it; before the first onCreate it is null and stopButtonTriggered returns early.
     */
    private static ExecutorActivity executorActivity;
    /**
     * Last level seen from updateState or set by a connect tap. It is null until then, and
     * onResume replays it to redraw the button.
     */
    private ConnectionStatus currentLevel;
    TextView tvRemainingValidityValue, tvServerTag, tvAppVersion;

    RelativeLayout lytConnectionButton;
    CardView cvBtnConnect;
    ImageView imgBgConnectionButton;

    Utils utils;
    private Storage storage;

    ServerConfig serverConfig;

    private ServerSelectionManager serverSelectionManager;
    /**
     * Registered in onResume and unregistered in onPause, so push updates of the server list only
     * reach the screen while it is in the foreground.
     */
    private BroadcastReceiver onServerUpdatedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onServerUpdatedByPushNotification(context, intent);
        }
    };

    SliderNotificationManager sliderNotificationManager;

    // tv
    private TvCountrySelectAdapter tvCountrySelectAdapter;
    private RecyclerView tvRecyclerView;
    private LinearLayoutManager tvLayoutManager;
    private View tvRecyclerSelectedView;
    private int tvRecyclerSelectedViewId;

    // vpn service variables
    private IOpenVPNServiceInternal vpnService;
    /**
     * Holds the result of bindService. onDestroy unbinds only when this is true, because unbinding
     * a connection that was never bound throws IllegalArgumentException.
     */
    private boolean isVpnServiceBound = false;
    private ServiceConnection mConnection = serviceConnection();
    private boolean isDebugPromotionalEnabled = false;
    private boolean isAdOnConnectShownAlready = false;

    /**
     * Starts empty and is filled only on TV by setupTvView. If reading the server list throws, it
     * stays empty and the TV list shows no items.
     */
    private ArrayList<ServerLocationSet> streamingServers = new ArrayList<ServerLocationSet>();

    /**
     * Added to every day count before it is shown. For example, a day count of 0 is shown as "1
     * Days" and 6 as "7 Days".
     */
    private final int validityDisplayCorrection = 1;

    /**
     * Static entry point that forces the not-connected level and redraws the active instance. When
     * reached from disconnect, the user-triggered flag is already false, so statusUpdation takes
     * the disconnected branch; a caller that left the flag set would see the connecting display
     * instead.
     */
    public static void stopButtonTriggered() {
        if (executorActivity == null) {
            return;
        }
        executorActivity.currentLevel = ConnectionStatus.LEVEL_NOTCONNECTED;
        executorActivity.statusUpdation(executorActivity.currentLevel);
        Storage.getInstance().setUserTriggeredConnection(false);
    }

    /**
     * Reads the group name on the receiver callback, then hands it to the server selection manager
     * on the UI thread. On TV the manager is never built, so the update is dropped.
     */
    private void onServerUpdatedByPushNotification(Context context, Intent intent) {
        String groupName = intent.getStringExtra(Configuration.SERVER_GROUP_NAME);
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (serverSelectionManager != null) {
                    serverSelectionManager.onServerChange(groupName);
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        System.out.println("new executor started");

        // The flag is read once here and decides the layout, so every later findViewById in
        // onCreate resolves against that layout.
        deviceTVFlag = isDeviceTV();

        if (deviceTVFlag){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            setContentView(R.layout.lyt_main_tv_light);
        }else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            setContentView(R.layout.lyt_main_light);
            // The image banner is added only in the phone layout.
            setupAppleAd();
        }
        Configuration.setActivityContext(this);

        Log.i("rc-test", FirebaseApp.getInstance().getOptions().getProjectId());
        // mContext and mActivity must be set before setUpServerSelection and the setup steps
        // below, because those steps read them.
        mContext = this;
        mActivity = this;

        utils = new Utils();
        storage = Storage.getInstance();
        serverConfig = ServerConfig.getInstance();

        setUpServerSelection(deviceTVFlag);

        // Binding is asynchronous: vpnService stays null until onServiceConnected runs, so
        // disconnect and stopVPN check it for null.
        registerVpnService();

        // functional block start
        setupRemoteConfig();
        extractIntentExtras();
        setAppVersion();
        setupConnectButton(deviceTVFlag);
        setupRefreshServer();
        // Besides the support card, this assigns tvVpnStatus, which every later button redraw
        // writes to.
        setupSupport(deviceTVFlag);
        setupLog();
        // functional block end

        initializeProfile();

        // info : this will  give notification from openvpn when there is a status change
        VpnStatus.addStateListener(this);

        // Published after the listeners are registered, so the static callers above act on this
        // instance from here on.
        executorActivity = this;

        getCountry();

        setUpNotificationShutter();

        // the upgrade card, which showRemainingValidity hides for the paid modes
        enableBuyFullVersion();

        // validity display block
        showRemainingValidity();


        // mandatory block start
        storage.setUserTriggeredConnection(false);
        // The user-triggered flag was cleared just above, so a NOTCONNECTED state reported now is
        // drawn as disconnected rather than connecting.
        checkMandatoryUpdate();
        // mandatory block end

        // premium block start
        checkAndEnablePromotionalAccess();
        // premium block end

        setupTvView(deviceTVFlag);

        refreshProfile();

        // Passing true binds the offers click listener once. onResume calls this again with false
        // to refresh the promo lookup without rebinding.
        setUpPromo(true);

        Storage.getInstance().setAppFirstOpenTime();

        // The counts feed ReviewPrompter through updateByteCount.
        VpnStatus.addByteCountListener(this);

        configTestMode(this);

        setupBrowser();
    }

    /**
     * Does nothing unless the remote flag is on. A missing holder layout is recorded to
     * Crashlytics and skipped rather than crashing the screen.
     */
    private void setupAppleAd() {
        if (!Configuration.getRemoteConfig().getBoolean("show_apple_ad")) {
            return;
        }
        LinearLayout holdingLayout = findViewById(R.id.banner_holding_layout);
        if (holdingLayout == null) {
            FirebaseCrashlytics.getInstance().recordException(new RuntimeException("banner holding layout missing"));
            return;
        }
        ImageView imageView = new ImageView(this);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // LayoutParams margins are in raw pixels, so this is 20 px and not a density-scaled size.
        layoutParams.topMargin = 20;
        imageView.setLayoutParams(layoutParams);
        Glide.with(this).load(Uri.parse("file:///android_asset/spl_apple.gif")).into(imageView);
        // Index 1 puts the image after the holder's first child. addView throws when the index is
        // greater than the current child count, so the holder needs at least one child already.
        holdingLayout.addView(imageView, 1);


        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UserInteractions.getInstance().logShareSplIos("executor_actitivty");
                Utils.shareText(ExecutorActivity.this, "https://apps.apple.com/us/app/spl-vpn/idYOUR_APP_ID", "SPL VPN");
            }
        });
    }

    /**
     * Writes the shared config value before any click so the browser screen can read it when it
     * opens. The banner-removal flag is read at click time, so each launch uses the current remote
     * value.
     */
    private void setupBrowser() {
        Storage.setSharedConfig("enable_return_to_host_key", "enabled");
        CardView launchBrowser = findViewById(R.id.launch_browser);
        launchBrowser.setOnClickListener(v -> {
            Intent intent = new Intent(this, BrowserActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            intent.putExtra("proxy_port", 4589);
            boolean removeBannerAdStatus = Configuration.getRemoteConfig().getBoolean("enable_remove_banner_ad_button");
            BrowserAdSettings.setRemoveBannerAdStatus(mActivity, removeBannerAdStatus);
            startActivity(intent);
        });
    }

    /**
     * Returns on TV, where the offers button is not used. lookForPromo runs on every call and
     * reports back through onHasActivePromoFound or onNoActivePromoFound.
     */
    private void setUpPromo(boolean shouldbindAction) {

        if (deviceTVFlag)
            return;

        if (shouldbindAction) {
            mActivity.findViewById(R.id.btn_offers).setOnClickListener(view -> {
                RynNotifications recentPromo = PromoManager.getInstance().getRecentPromo();
                // With no recent promo, a cancelable dialog is shown instead of opening a screen.
                if (recentPromo != null){
                    Intent intent = recentPromo.getIntent();
                    intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    mActivity.startActivity(intent);
                } else {
                    new AlertDialog.Builder(mActivity).setTitle("Oops sorry....").setMessage("There is no active Promotions...").setCancelable(true).show();
                }
            });
        }

        PromoManager.getInstance().lookForPromo(this);

    }

    /**
     * Checks the UI mode each time it is called; much of the code calls this instead of reading
     * the cached deviceTVFlag.
     */
    private boolean isDeviceTV() {
        UiModeManager uiModeManager = (UiModeManager) getSystemService(UI_MODE_SERVICE);
        return uiModeManager.getCurrentModeType() == android.content.res.Configuration.UI_MODE_TYPE_TELEVISION;
    }

    private void refreshProfile() {

        if (deviceTVFlag) {
            return;
        }

        // Shows the refresh button only when the remote config flag is on; GONE also frees the
        // button's space.
        findViewById(R.id.btn_refresh).setVisibility(Configuration.getRemoteConfig().getBoolean(Configuration.REFRESH_BUTTON_ON__MAIN) ? View.VISIBLE : View.GONE);

    }

    /**
     * On TV this hides the support card and loads the streaming servers before the horizontal list
     * is built from them.
     */
    private void setupTvView(boolean isDeviceTV) {
        if (!isDeviceTV) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            return;
        }
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        CardView cardView = findViewById(R.id.btn_support);
        cardView.setVisibility(View.GONE);
        try {
            // Any failure while reading the list leaves streamingServers as the empty list it was
            // given at construction.
            streamingServers = serverConfig.getFullServerList().getStreamingServers();
        } catch (Exception e) {
            e.printStackTrace();
        }

        setTvRecyclerView();
    }

    /**
     * Builds a horizontal list that has a fixed size. Each item click goes to
     * tvRecyclerOnSelectionServer.
     */
    private void setTvRecyclerView() {
        tvRecyclerView = findViewById(R.id.tv_recyclerview);
        tvLayoutManager = new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false);
        tvRecyclerView.setHasFixedSize(true);
        tvRecyclerView.setLayoutManager(tvLayoutManager);
        View.OnClickListener onClickListener = this::tvRecyclerOnSelectionServer;

        tvCountrySelectAdapter = new TvCountrySelectAdapter(streamingServers, mContext, onClickListener);
        tvRecyclerView.setAdapter(tvCountrySelectAdapter);
    }

    /**
     * The clicked view is kept so connectedServerRecyclerOnSelectionIteamBG can colour it once the
     * VPN connects. The view's tag must be a ServerLocationSet, and its ID is saved as the
     * selected server before connecting. When doConnectionProgress returns true, the tap
     * disconnects; otherwise it goes to the TV connect flow.
     */
    private void tvRecyclerOnSelectionServer(View view) {

        this.tvRecyclerSelectedView = view;
        tvRecyclerSelectedView.setSelected(true);
        tvRecyclerSelectedView.requestFocus();
        this.tvRecyclerSelectedViewId = tvRecyclerSelectedView.getId();
        ServerLocationSet sls = (ServerLocationSet) view.getTag();
        serverConfig.setSelectedServerID(sls.getId());
        processDisplayServerLocationSet(sls);
        boolean isConnectionProgress = tvCountrySelectAdapter.doConnectionProgress(view, tvRecyclerView);
        if (isConnectionProgress) {
            disconnect();
        } else {
            processConnectionOnTVClick();
        }
    }

    /**
     * Returns on phones, where the adapter and the list are never created.
     */
    private void cleanRecyclerOnSelectionIteamBG(String tag) {
        if (!deviceTVFlag) return;
        tvCountrySelectAdapter.cleanSelectionItemByTag(tvRecyclerView, tag);
    }

    /**
     * Clears the clicked and connected marks from all items, then paints the stored view as
     * connected and tags it. If no TV item was ever clicked, the stored view is null and the
     * exception is swallowed.
     */
    private void connectedServerRecyclerOnSelectionIteamBG() {
        if (!deviceTVFlag) return;
        //clean the clicked and connected flag items
        cleanRecyclerOnSelectionIteamBG(TvCountrySelectAdapter.SERVER_SELECTION_STATUS_CLICKED);
        cleanRecyclerOnSelectionIteamBG(TvCountrySelectAdapter.SERVER_SELECTION_STATUS_CONNECTED);
        try {
            View innerLayout = tvRecyclerSelectedView.findViewById(R.id.itemInnerLayout);
            innerLayout.setBackgroundColor(ContextCompat.getColor(mContext, R.color.tv_recyler_connected));
            innerLayout.setTag(TvCountrySelectAdapter.SERVER_SELECTION_STATUS_CONNECTED);
        } catch (Exception ignored) {
        }
    }

    /**
     * A Locale with an empty language and only a country code gives the country's name in the
     * device language, for example "DE" giving "Germany" on an English device.
     */
    private void processDisplayServerLocationSet(ServerLocationSet sls) {
        if (!deviceTVFlag) return;

        TextView display = findViewById(R.id.country_selected_label);
        Locale locale = new Locale("", sls.getCountryCode());
        String countryName = locale.getDisplayCountry();
        display.setText(countryName);
    }

    /**
     * The debug promotion switch comes only from the launching intent and defaults to false.
     */
    private void extractIntentExtras() {
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            setDebugPromotion(extras.getBoolean("enable_debug_promotion", false));
        }
    }

    private void checkAndEnablePromotionalAccess() {
        if (isPromotionalAccessEnabled()) {
            showOnBoardingUI();
        }
    }

    private void setDebugPromotion(boolean promotionEnable) {
        this.isDebugPromotionalEnabled = promotionEnable;
    }

    private boolean isDebugPromotionEnabled() {
        return this.isDebugPromotionalEnabled;
    }

    /**
     * Always false on TV. Elsewhere, promotional or debug status must hold and the auth mode must
     * be 444. For example, a debug launch with auth mode 222 still gives false.
     */
    private boolean isPromotionalAccessEnabled() {
        if (isDeviceTV()) {
            return false;
        }

        return ((Utils.isPromotionalUser()) || isDebugPromotionEnabled()) &&
                storage.getAuthMode() == 444;
    }

    /**
     * The remote timeout is in minutes. The onboarding screen opens only after Utils reports that
     * this much time has passed.
     */
    private void showOnBoardingUI() {

        if (isDeviceTV()) {
            return;
        }

        long onBoardTimeoutInMinutes = Configuration.getRemoteConfig().getLong("ryn_on_board_ui_timeout_in_minutes");
        if (Utils.onBoardUITimeOutPassed(mActivity, onBoardTimeoutInMinutes)) {
            Intent i = new Intent(mContext, OnBoardUIActivity.class);
            startActivity(i);
        }
    }

    private void setUpServerSelection(boolean isDeviceTV) {
        if (!isDeviceTV) {
            setUpServerSelectionForOthers();
        }
    }

    /**
     * Only the phone layout has the server selection widget, so only this path creates
     * serverSelectionManager.
     */
    private void setUpServerSelectionForOthers() {

        ServerSelectionWidget serverSelectionWidget = findViewById(R.id.widget_server_selection);
        serverSelectionManager = new ServerSelectionManager(mActivity, serverSelectionWidget);
        serverSelectionManager.enable();
    }

    private void getCountry() {

        if (storage.getCurrentCountryCode() != null) {

            long lastCountryFetchTime = storage.getLastCountryFetchTime();

            Utils.isCountryFetchTimedOut(lastCountryFetchTime);
        }
    }

    /**
     * Compares the stored mandatory version through Utils and opens the update screen when it is
     * required. It runs in onCreate and again on every onResume, while onValueChange stores a
     * newer version.
     */
    private void checkMandatoryUpdate() {
        long latestVersionCode = storage.getMandatoryVersion();
        boolean showUpdateActivity = Utils.requireForceUpdate(latestVersionCode);
        if (showUpdateActivity) {
            Intent intent = new Intent(mActivity, InAppUpdateActivity.class);
            intent.putExtra("is_mandatory_update", true);
            startActivity(intent);
        }
    }

    private void setUpNotificationShutter() {
        sliderNotificationManager = new SliderNotificationManager(mActivity);
        sliderNotificationManager.updateNotification(false);
    }

    /**
     * vpnService is null before the bind completes and again after the service disconnects, so
     * every use checks it first.
     */
    private ServiceConnection serviceConnection() {
        return new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
                vpnService = IOpenVPNServiceInternal.Stub.asInterface(service);
            }

            @Override
            public void onServiceDisconnected(ComponentName className) {
                vpnService = null;
            }
        };
    }

    /**
     * Opens the launcher screen with the upgrade flag set to true.
     */
    private void buyFullVersion() {
        openLauncherActivity(true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A new instance registers itself again; this one hears nothing more.
        VpnStatus.removeStateListener(this);
        VpnStatus.removeByteCountListener(this);
        Configuration.removeListener(this);

        // Stops the countdown so its onFinish cannot fire on a destroyed activity.
        cancelTimer();

        if (isVpnServiceBound) {
            unbindService(mConnection);
        }
    }

    /**
     * The card is visible only when the remote flag is on and the device is not a TV. A tap logs
     * the event and opens the support contact.
     */
    private void setupSupport(boolean isDeviceTV) {
        btnSupport = findViewById(R.id.btn_support);
        whatsappSupportContact = Configuration.getRemoteConfig().getString("whatsapp_support_contact");
        btnSupport.setVisibility((Configuration.getRemoteConfig().getBoolean(Configuration.SUPPORT_WIDGET_ON__MAIN) && !isDeviceTV) ? View.VISIBLE : View.GONE);
        btnSupport.setOnClickListener((view) -> {
            UserInteractions.getInstance().log("helpOnConnect");
            ShareOnWAP.getInstance().contactWhatsApp();
        });
        tvVpnStatus = findViewById(R.id.tv_vpn_status);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Paired with unregisterReceiver in onPause; registering on each resume keeps the pair
        // balanced, because unregistering a receiver that is not registered throws.
        registerBroadcastReceiver(onServerUpdatedReceiver, Configuration.BROADCAST_SERVER_UPDATE_BY_PUSH);

        Utils.activityResumed();
        Configuration.setActivityContext(this);

        // validity display block
        showRemainingValidity();

        // Replays the last known level so the button matches the VPN state after returning to the
        // screen.
        if (currentLevel != null) {
            statusUpdation(currentLevel);
        }

        // Users that Utils reports as paid see the footer and never the native ad. Other users
        // have the footer hidden, and the ad template is left as it is.
        if (Utils.isPaidUser(storage)) {
            setVisibility(R.id.lyt_footer, View.VISIBLE);
            setVisibility(R.id.native_ad_template, View.GONE);
        } else {
            setVisibility(R.id.lyt_footer, View.GONE);
        }

        SplAdManager.showResumeAd();

        sliderNotificationManager.updateNotification(false);

        // Run again on resume so a mandatory version stored since onCreate still sends the user to
        // the update screen.
        checkMandatoryUpdate();

        setUpPromo(false);

        setServerTag();

        showBannerAd();
    }

    /**
     * Sizes the media area to fit below the server selection widget. Height = distance from the
     * widget to the screen bottom minus Utils.toPixel(115). For example, 600 - 345 gives 255,
     * while 400 - 345 gives 55, which is raised to the floor of 100.
     */
    private void showNativeAd(NativeAd nativeAd) {
        NativeTemplateStyle styles = new NativeTemplateStyle.Builder().withMainBackgroundColor(new ColorDrawable(Color.parseColor("#f3f3f6"))).build();

        TemplateView template = mActivity.findViewById(R.id.native_ad_template);

        template.setVisibility(View.VISIBLE);


        MediaView mediaView = mActivity.findViewById(R.id.media_view);
        int maxAllowedHeight = Utils.getViewBottomToScreenBottomDistance(mActivity, mActivity.findViewById(R.id.widget_server_selection)) -
                Utils.toPixel(115, mActivity);

        if (maxAllowedHeight < 100) {
            maxAllowedHeight = 100;
        }
        mediaView.getLayoutParams().height = maxAllowedHeight;
        template.setStyles(styles);
        template.setNativeAd(nativeAd);
    }


    /**
     * Skipped while ads are inactive. Otherwise it places an inline banner named banner_bottom in
     * bannerContainer with a 10-second refresh.
     */
    private void showBannerAd() {
        if (!SplPlacementManager.getInstance().isAdActive()) {
            return;
        }
        BannerPlacement bannerPlacement = new BannerPlacementBuilder()
                .name("banner_bottom")
                .activity(this)
                .size(BannerPlacementBuilder.INLINE)
                .refreshRateInSeconds(10).build();
        DisplayManager.getInstance().showBannerAd(bannerPlacement, findViewById(R.id.bannerContainer), new BannerEvent() {
            @Override
            public void onAdRefreshed(BannerPlacement placement) {
                // do nothing
            }

            @Override
            public void onImpressionLogged(BannerPlacement placement) {
            }
        });
    }

    /**
     * From API 33 the receiver is registered with RECEIVER_NOT_EXPORTED, so only this app's
     * broadcasts reach it. Newer Android versions reject context receivers that do not state an
     * export flag.
     */
    private void registerBroadcastReceiver(BroadcastReceiver broadcastReceiver, String action) {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(action);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(broadcastReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(broadcastReceiver, intentFilter);
        }
    }

    /**
     * Checks for null because the phone and TV layouts do not hold the same views.
     */
    private void setVisibility(int viewId, int visibility) {
        View view = findViewById(viewId);
        if (view != null) {
            view.setVisibility(visibility);
        }
    }

    /**
     * Moves the task to the background instead of finishing, so the activity, its bound service
     * and its listeners stay alive.
     */
    @Override
    public void onBackPressed() {
        moveTaskToBack(true);
    }


    @Override
    protected void onPause() {
        super.onPause();
        Utils.activityPaused();
        unregisterReceiver(onServerUpdatedReceiver);
    }


    /**
     * BIND_AUTO_CREATE creates the service if it is not running. The START_SERVICE action is set
     * on the intent used for binding.
     */
    private void registerVpnService() {

        final Intent intent = new Intent(this, OpenVPNService.class);

        intent.setAction(OpenVPNService.START_SERVICE);
        isVpnServiceBound = bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Integer division truncates. For example, 10,799,999 ms gives 179 minutes and 10,800,000 ms
     * gives 180.
     */
    private long millisecToMinutes(long ms) {
        return ms / 1000 / 60;
    }

    /**
     * Each call first stops the countdown and hides the extend control, so the chosen mode's
     * display starts from a known state. It is called from onCreate, onResume and after a rewarded
     * ad finishes.
     */
    private void showRemainingValidity() {
        Storage storage = Storage.getInstance();
        cancelTimer();
        setExtendRewardVisibility(View.GONE);
        switch (storage.getAuthMode()) {
            case 222:
                disableBuyFullVersion();
                int days = Utils.calculateDays(this);
                // A negative day count logs the user out instead of showing the validity.
                if (days < 0) {
                    exitUser("AuthModeKeyExpired");
                    break;
                }
                displayValidity((days + validityDisplayCorrection) + " Days");
                break;
            case 333:
                disableBuyFullVersion();
                hideValidityDisplay();
                break;
            // Mode 777 hides the validity line but leaves the upgrade card as enableBuyFullVersion
            // set it.
            case 777:
                hideValidityDisplay();
                break;
            case 444:
                showValidityDisplay();
                // Remaining time is computed once here for the extend control. If the stored
                // validity is already in the past, the user is logged out after the display and
                // the countdown are set up.
                long validityInMilliseconds = storage.getRewardedValidity() - System.currentTimeMillis();
                displayValidity(getRewardedValidityForDisplay());
                startCountDown();
                if (storage.getRewardedValidity() < System.currentTimeMillis()) {
                    exitUser("AuthModeAdValidityExpired");
                }
                setAdditionalRewardUI(validityInMilliseconds);
                break;

            // Mode 555 has no negative check; whatever Utils.getInAppValidity returns is shown
            // after the correction.
            case 555:
                disableBuyFullVersion();
                days = Utils.getInAppValidity(mContext);
                displayValidity((days + validityDisplayCorrection) + " Days");
                break;
            case 888:
                disableBuyFullVersion();
                days = Utils.getPremiumPromoDays(this);
                if (days < 0) {
                    exitUser("AuthModePremiumPromotionalExpired");
                    break;
                }
                displayValidity((days + validityDisplayCorrection) + " Days");
                break;
            default:
                exitUser("InvalidAuthMode");
        }

        // Promotional access hides the validity line whatever the auth mode.
        if (isPromotionalAccessEnabled()) {
            hideValidityDisplay();
        }
    }

    /**
     * Does nothing on TV. The plus control appears only with under 180 minutes left and the remote
     * switch on. For example, 2 h 30 min is 150 minutes and shows the control; 5 h is 300 and
     * hides it.
     */
    private void setAdditionalRewardUI(long validityInMilliseconds) {

        if (deviceTVFlag) {
            return;
        }

        CardView cardExtendReward = findViewById(R.id.cv_extend_reward);
        // only less than 3hours required we will activate the button
        // the normal displayed one timer else plus
        long minutes = millisecToMinutes(validityInMilliseconds);
        if (minutes < 3 * 60 && Configuration.getRemoteConfig().getBoolean("enable_extend_rewarded_validity")) {
            setExtendRewardVisibility(View.VISIBLE);

            // The spotlight hint is tied to the key btn_extend_reward, which onAdComplete marks as
            // acknowledged, and is passed a 24-hour span in milliseconds.
            SpotLightHelper.showSpotLight(mActivity, R.id.cv_extend_reward,
                    "Extend Your Validity", "Tap Plus icon to extend your validity, you can earn validity as u watch Ads",
                    "btn_extend_reward", 24 * 60 * 60 * 1000L);

            cardExtendReward.setOnClickListener(view -> {
                showRewardAd();
            });
        } else {
            setExtendRewardVisibility(View.GONE);
        }
    }

    /**
     * The rewarded ad plays only while ads are active, and its result arrives in onAdComplete. The
     * remaining validity is logged on every tap, even when no ad is shown.
     */
    private void showRewardAd() {
        if (SplPlacementManager.getInstance().isAdActive()) {
            FireBaseEventLogger.getInstance(this).logAdDisplayed("ad_use_for_free_type");
            DisplayManager.getInstance().showAd(SplPlacementManager.getInstance().getRewardPlacement("EXTEND_REWARD",
                    onAdComplete, Configuration.getRemoteConfig().getLong("ryn_ad_timeout")));
        }

        String remainingValidity = getRewardedValidityForDisplay();
        UserInteractions.getInstance().extendReward(remainingValidity);

    }

    /**
     * Does nothing on TV. The icon switches to the plus when visible and to the timer otherwise.
     */
    private void setExtendRewardVisibility(int visibility) {
        if (deviceTVFlag) {
            return;
        }

        ImageView img = findViewById(R.id.img_extend_reward);
        // A shown button uses the plus icon; otherwise the timer icon.
        img.setImageResource(visibility == View.VISIBLE ? R.drawable.ic_plus : R.drawable.ic_timer);
        img.setVisibility(visibility);
        TextView tvExtendValidity = findViewById(R.id.tv_extend_validity);
        tvExtendValidity.setVisibility(visibility);

        findViewById(R.id.lyt_extend_validity).setVisibility(visibility);
    }

    /**
     * The ad callback can arrive after the activity has closed; showing a dialog then would fail
     * with a bad window token, so it is skipped.
     */
    private void showNoAdAvailableForExtension() {
        if (!isFinishing() && !isDestroyed()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this).setCancelable(true);
            builder.setMessage("Sorry, time extension failed. There are no ads available or you didn't watch the complete ad");
            AlertDialog dialog = builder.create();
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                }
            });
            dialog.show();
        }
    }

    /**
     * The remote extension value is treated as minutes. It is added as-is to the stored maximum,
     * and multiplied by 60,000 for the validity timestamp. For example, 30 adds 1,800,000 ms. The
     * auth mode is set to 444 so the redraw takes the countdown path.
     */
    AdCompletion onAdComplete = new AdCompletion() {
        @Override
        public void onAdCompletion(boolean isCompleted, PlacementDisplayStatus placementDisplayStatus) {
            FireBaseEventLogger.getInstance(mContext).logAdExit(isCompleted);
            if (isCompleted) {
                // update display validity
                SpotLightHelper.setAsAcknowledged("btn_extend_reward");
                long additionalValidity = Configuration.getRemoteConfig().getLong("additional_reward_validity");
                long maxRewardValidity = storage.getMaxRewardValidity() + additionalValidity;
                storage.setMaximumRewardValidity(maxRewardValidity);

                long rewardValidity = storage.getRewardedValidity() + additionalValidity * 60 * 1000;
                storage.setAuthMode(444);
                storage.setRewardedValidity(rewardValidity);
                // The redraw and the failure dialog go through Utils.runOnUi, which keeps these
                // view changes on the UI thread whatever thread the ad callback uses.
                Utils.runOnUi(new Handler() {
                    @Override
                    public void action() {
                        showRemainingValidity();
                    }
                });
            } else { // failed validity extension show alert
                Utils.runOnUi(new Handler() {
                    @Override
                    public void action() {
                        showNoAdAvailableForExtension();
                    }
                });
            }
        }
    };

    /**
     * Order matters: the user is invalidated and the VPN stopped before the launcher screen opens,
     * so the new screen sees the logged-out state.
     */
    private void exitUser(String authmode) {
        Utils.invalidateUser(mContext);
        Utils.stopVpn(mContext);
        openLauncherActivity(false);
    }

    /**
     * INVISIBLE keeps the card's space in the layout. The null check covers layouts without the
     * card.
     */
    private void disableBuyFullVersion() {
        cvBuyFullVersion = findViewById(R.id.lyt_buy_full_version);
        if (cvBuyFullVersion != null) {
            cvBuyFullVersion.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Unlike disableBuyFullVersion, this assumes the card exists in the current layout.
     */
    private void enableBuyFullVersion() {
        cvBuyFullVersion = findViewById(R.id.lyt_buy_full_version);
        cvBuyFullVersion.setVisibility(View.VISIBLE);
        cvBuyFullVersion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UserInteractions.getInstance().log("startPremium");
                buyFullVersion();
            }
        });

    }

    private void displayValidity(String validityInStringFormat) {
        TextView tvValidity = findViewById(R.id.remaining);
        Typeface typeface = ResourcesCompat.getFont(this, R.font.comfortaa);
        tvValidity.setTypeface(typeface);
        tvValidity.setText(validityInStringFormat);
    }

    private void hideValidityDisplay() {
        LinearLayout lytValidity = findViewById(R.id.lyt_validity);
        if (lytValidity != null) {
            lytValidity.setVisibility(View.INVISIBLE);
        }
    }

    private void showValidityDisplay() {
        LinearLayout lytValidity = findViewById(R.id.lyt_validity);
        lytValidity.setVisibility(View.VISIBLE);
    }

    /**
     * TV opens LaunchActivity and phones open LandingActivity. REORDER_TO_FRONT reuses an existing
     * instance in the task instead of stacking a new one.
     */
    private void openLauncherActivity(boolean isGoingToUpgradePlan) {
        Intent intent = null;
        if (isDeviceTV()) {
            intent = new Intent(mContext, LaunchActivity.class);
        } else {
            intent = new Intent(mContext, LandingActivity.class);
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtra("is_going_to_upgrade_plan", isGoingToUpgradePlan);
        startActivity(intent);
    }

    /**
     * Formats the time left as hours, minutes and seconds. For example, 3,725,000 ms gives 1 h, 62
     * % 60 = 2 min and 3725 % 60 = 5 s, so "01:02:05". Hours do not wrap, so 90,000,000 ms shows
     * "25:00:00", and an expired validity gives negative fields.
     */
    private String getRewardedValidityForDisplay() {
        Storage storage = Storage.getInstance();
        long validityInMilliseconds = storage.getRewardedValidity() - System.currentTimeMillis();

        String validityInTime = String.format(Locale.getDefault(), "%02d:%02d:%02d",
                TimeUnit.MILLISECONDS.toHours(validityInMilliseconds),
                TimeUnit.MILLISECONDS.toMinutes(validityInMilliseconds) %
                        TimeUnit.HOURS.toMinutes(1),
                TimeUnit.MILLISECONDS.toSeconds(validityInMilliseconds) %
                        TimeUnit.MINUTES.toSeconds(1));
        return validityInTime;
    }

    /**
     * Paired with removeListener in onDestroy; from here on remote value changes arrive in
     * onValueChange.
     */
    private void setupRemoteConfig() {
        Configuration.addListener(this);
    }


    /**
     * Called from onResume, from the VPN launcher's onStart and from onValueChange. Going through
     * Utils.runOnUi keeps the text update on the UI thread. Debug mode replaces the tag with a
     * fixed message.
     */
    private void setServerTag() {
        tvServerTag = findViewById(R.id.tv_server_tag);

        Utils.runOnUi(new Handler() {
            @Override
            public void action() {
                if (Utils.isDebugMode()) {
                    tvServerTag.setText("debug mode enabled");
                } else {
                    tvServerTag.setText("SPL-" + serverConfig.getCurrentServerTag());
                }
            }
        });

    }

    /**
     * Shows a fixed number as the version text.
     */
    private void setAppVersion() {
        tvAppVersion = findViewById(R.id.tv_app_version);

        Utils.runOnUi(() -> {
            tvAppVersion.setText(String.valueOf(101008));
        });

    }

    private void setupRefreshServer() {
        CardView btnRefresh = findViewById(R.id.btn_refresh);
        btnRefresh.setOnClickListener(view -> {
            UserInteractions.getInstance().log("refreshProfile");
            updateProfile();
        });
    }

    /**
     * The profile is reloaded when there are no profiles or a migration is pending. The migration
     * is marked complete right after the update is triggered.
     */
    private void initializeProfile() {
        ProfileManager profileManager = ProfileManager.getInstance(this);
        Migration migration = new Migration(this);
        if (profileManager.getProfiles() == null || profileManager.getProfiles().isEmpty() || migration.isProfileMigrationRequired()) {
            updateProfile();
            migration.profileMigrationCompleted();
        }
    }


    /**
     * The refresh button is disabled here and passed to ServerUpdation with profile updating
     * turned on.
     */
    private void updateProfile() {
        try {
            View view = findViewById(R.id.btn_refresh);
            view.setEnabled(false);
            ServerUpdation serverUpdation = new ServerUpdation(this);
            serverUpdation.shouldUpdateProfile(true);
            serverUpdation.triggerServerUpdation(view);
        } catch (Throwable ignored) {
            // view = null
        }
    }

    /**
     * The log button is shown only when the remote log_enable flag is on, and it opens LogWindow.
     */
    private void setupLog() {
        CardView btnLog = findViewById(R.id.btn_log);
        btnLog.setVisibility(Configuration.getRemoteConfig().getBoolean("log_enable") ?
                View.VISIBLE : View.GONE);

        btnLog.setOnClickListener(view -> {
            startActivity(new Intent(this, LogWindow.class));
        });
    }

    /**
     * The layout and the background image both route taps to the same connect handler.
     */
    private void setupConnectButton(boolean isDeviceTV) {

        lytConnectionButton = findViewById(R.id.lyt_connect_btn);
        imgBgConnectionButton = findViewById(R.id.img_bg_btn_connection);
        cvBtnConnect = findViewById(R.id.cv_container_btn_connect);

        lytConnectionButton.setOnClickListener(view -> processConnectionClick());
        imgBgConnectionButton.setOnClickListener(view -> processConnectionClick());
    }

    /**
     * Requests the permission only when it is not already granted. The logged value is the state
     * before the user answers the prompt.
     */
    private void checkForNotificationPermission() {
        boolean granted = false;
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
            granted = true;
        }
        if (!granted) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, RESULT_PERMISSION);
        }
        FireBaseEventLogger.getInstance(this).logNotificationPermission(granted);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_PERMISSION) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                processConnectionClick();
            }
        }

    }

    /**
     * On API 33 and up, the notification permission is checked first. On TV with a connection
     * already present, it disconnects first. If that path runs the local stopVPN,
     * stopButtonTriggered sets CURRENT_STATUS to DISCONNECTED at once and the block below connects
     * in the same tap. If the service handles the stop, the status changes only on a later state
     * callback.
     */
    private void processConnectionClick() {
        FireBaseEventLogger.getInstance(this).logVpnConnectClick("");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            checkForNotificationPermission();
        }

        if (isDeviceTV() && CURRENT_STATUS != STATUS.DISCONNECTED) { //?: tv check any connection established already
            disconnect();
            cleanRecyclerOnSelectionIteamBG(TvCountrySelectAdapter.SERVER_SELECTION_STATUS_CONNECTED);
        }

        // The user-triggered flag is set before startVpn, so NOTCONNECTED states reported during
        // startup are drawn as connecting rather than disconnected.
        if (CURRENT_STATUS == STATUS.DISCONNECTED) { //?: need to establish connection
            tvVpnStatus.setText("    Connecting    ");
            showConnecting();
            currentLevel = ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET;
            storage.setUserTriggeredConnection(true);
            Events.connected(this);
            UserInteractions.getInstance().connect();
            startVpn();
            // The flag is cleared just before the check, so every connect tap requests the connect
            // ad, subject to the remote switch in showAd.
            setAdOnConnectShownAlready(false);
            if (!isAdOnConnectShownAlready()) {
                showAd("CONNECT_AD_V1");
                setAdOnConnectShownAlready(true);
            }
            return;
        }

        // Reached when CURRENT_STATUS is CONNECTED or CONNECTING.
        disconnect();
    }

    /**
     * When a connection exists, it disconnects and then retries the connect flow 100 ms later on
     * this thread's looper, which is the UI thread here.
     */
    private void processConnectionOnTVClick() {
        if (CURRENT_STATUS != STATUS.DISCONNECTED) {
            disconnect();
            android.os.Handler handler = new android.os.Handler();
            handler.postDelayed(() -> {
                processConnectionClick();
            }, 100);
        } else {
            processConnectionClick();
        }
    }

    /**
     * Clears the user-triggered flag first so the next NOTCONNECTED state is drawn as
     * disconnected. It prefers the bound service's stop when connected; a RemoteException, an
     * unconnected VPN or an unbound service all fall back to the local stopVPN. Each call also
     * asks for a review and requests the disconnect ad.
     */
    private void disconnect() {
//        clean the connected flag item
        cleanRecyclerOnSelectionIteamBG(TvCountrySelectAdapter.SERVER_SELECTION_STATUS_CONNECTED);
        storage.setUserTriggeredConnection(false);
        if (VpnStatus.isVPNConnected() && vpnService != null) {
            try {
                vpnService.stopVPN(false);
            } catch (RemoteException e) {
                stopVPN();
            }
        } else {
            stopVPN();
        }
        ReviewPrompter.getInstance().askForReview(this);
        showAd("DISCONNECT_AD_V1");
    }

    /**
     * Resets the button through the static stopButtonTriggered, marks the connected profile as
     * disconnected and, if bound, asks the service to stop. Service errors are only logged.
     */
    private void stopVPN() {
        FireBaseEventLogger.getInstance(this).logVpnDisconnectClick();
        stopButtonTriggered();
        ProfileManager.setConntectedVpnProfileDisconnected(mActivity);
        if (vpnService != null) {
            try {
                vpnService.stopVPN(false);
            } catch (RemoteException e) {
                VpnStatus.logException(e);
            }
        }
    }

    /**
     * Checks that the remote config exists before reading the on-click interstitial switch.
     */
    private void showAd(String placementName) {
        if (Configuration.getRemoteConfig() != null
                && Configuration.getRemoteConfig().getBoolean(Configuration.ENABLE_INTERSTITIAL_ON_CLICK)) {
            adOnConnectDisconnect(placementName);
        }
    }

    /**
     * On phones the overlay stays up until the launcher's onStart closes it; on TV it is closed
     * right away. The overlay is created with 10000 as its last argument.
     */
    private void startVpn() {
        //trigger connection refresh protocol
        AlertDialog dialog = Helper.showOverlay(this, "Reloading the server", 10000);
        dialog.setOwnerActivity(mActivity);
        if (deviceTVFlag) {
            Utils.disposeDialog(dialog);
        }
        new VPNClientLauncher().startClient(this, new ClientOnLaunchListener() {
            @Override
            public void onStart() {
                setServerTag();
                Utils.disposeDialog(dialog);
            }

        });
    }


    /**
     * VpnStatus may call this off the UI thread, so the redraw is posted while currentLevel is
     * stored at once for onResume to replay. Errors while posting are swallowed.
     */
    @Override
    public void updateState(String state, String logmessage, int localizedResId, ConnectionStatus level) {

        try {
            Utils.runOnUi(new Handler() {
                @Override
                public void action() {
                    statusUpdation(level);
                }
            });
        } catch (Throwable t) {

        }

        currentLevel = level;

    }


    /**
     * Only the connected state also highlights the chosen TV item, which is a no-op on phones.
     */
    private void setConnectButtonStatus(STATUS status) {

        if (status == STATUS.CONNECTED) {
            tvVpnStatus.setText("   Disconnect   ");
            connectedServerRecyclerOnSelectionIteamBG();
            showConnected();
        } else if (status == STATUS.CONNECTING) {
            tvVpnStatus.setText("   Connecting   ");
            showConnecting();
        } else {
            showDefault();
            tvVpnStatus.setText("   Connect   ");
        }
    }

    public boolean isAdOnConnectShownAlready() {
        return isAdOnConnectShownAlready;
    }

    public void setAdOnConnectShownAlready(boolean adOnConnectShownAlready) {
        isAdOnConnectShownAlready = adOnConnectShownAlready;
    }

    /**
     * Maps a VPN level to the button and CURRENT_STATUS. NOTCONNECTED counts as connecting while
     * the user-triggered flag is set. For example, after a connect tap it shows "STATUS:
     * LEVEL_NOTCONNECTED" with the spinner; without the flag it counts as disconnected. NONETWORK
     * always counts as disconnected.
     */
    private void statusUpdation(ConnectionStatus level) {

        FireBaseEventLogger.getInstance(this).logVpnConnectionStatus(level.toString());

        if (level == ConnectionStatus.LEVEL_CONNECTED) {
            setConnectButtonStatus(STATUS.CONNECTED);
            TextView textview = findViewById(R.id.tv_vpn_status);
            textview.setText(R.string.connected_successfuly);
            CURRENT_STATUS = STATUS.CONNECTED;
        } else if (level == ConnectionStatus.LEVEL_NONETWORK) {
            setConnectButtonStatus(STATUS.DISCONNECTED);
            TextView textview = findViewById(R.id.tv_vpn_status);
            textview.setText(R.string.no_internet_please_check);
            CURRENT_STATUS = STATUS.DISCONNECTED;
        } else if (level == ConnectionStatus.LEVEL_NOTCONNECTED && storage.isUserTriggeredConnection()) { // connecting
            setConnectButtonStatus(STATUS.CONNECTING);
            TextView textview = findViewById(R.id.tv_vpn_status);
            textview.setText("STATUS: " + level.toString());
            CURRENT_STATUS = STATUS.CONNECTING;
            executorActivity.currentLevel = ConnectionStatus.LEVEL_NOTCONNECTED;
        } else if (level == ConnectionStatus.LEVEL_NOTCONNECTED) { // disconnected
            setConnectButtonStatus(STATUS.DISCONNECTED);
            TextView textview = findViewById(R.id.tv_vpn_status);
            textview.setText(R.string.not_connected_to_the_server);
            CURRENT_STATUS = STATUS.DISCONNECTED;
            executorActivity.currentLevel = ConnectionStatus.LEVEL_NOTCONNECTED;
        } else if (level == ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET) {
            setConnectButtonStatus(STATUS.CONNECTING);
        } else // connecting

        {
            setConnectButtonStatus(STATUS.CONNECTING);
            TextView textview = findViewById(R.id.tv_vpn_status);
            textview.setText("STATUS: " + level.toString());
            CURRENT_STATUS = STATUS.CONNECTING;
        }

    }

    /**
     * Nothing is shown while ads are inactive. The interstitial belongs to the CON_DIS_GROUP group
     * and is named by the caller's tag.
     */
    private void adOnConnectDisconnect(String connectDiscAdTag) {
        if (SplPlacementManager.getInstance().isAdActive()) {
            FireBaseEventLogger.getInstance(this).logAdDisplayed("ad_use_for_free_type");
            DisplayManager.getInstance().showAd(SplPlacementManager.getInstance().getInterstitialPlacement(
                    connectDiscAdTag, "CON_DIS_GROUP", null,
                    3L,
                    true, 300L));
        }
    }


    /**
     * Only prints a line; no state changes when the service reports the connected profile.
     */
    @Override
    public void setConnectedVPN(String uuid) {
        System.out.println("connected triggered");
    }

    /**
     * The three button states that CURRENT_STATUS can hold.
     */
    enum STATUS {
        DISCONNECTED, CONNECTED, CONNECTING
    }

    /**
     * Connecting shows the spinner, tints the button green-yellow and hides the outer ring.
     */
    private void showConnecting() {
        SpinKitView connectionProgress = findViewById(R.id.av_connection);
        connectionProgress.setVisibility(View.VISIBLE);
        connectionProgress.setColor(ContextCompat.getColor(mContext, R.color.GreenYellow));
        ImageViewCompat.setImageTintList(imgBgConnectionButton, ColorStateList.valueOf(ContextCompat.getColor(mContext, R.color.GreenYellow)));
        CardView cvCoonectOuterSelectionIndicator = findViewById(R.id.cv_connect_outer_selection_indicator);
        cvCoonectOuterSelectionIndicator.setVisibility(View.GONE);
    }


    /**
     * Connected hides the spinner, tints the button lime green and shows the ring in the same
     * colour at half opacity.
     */
    private void showConnected() {
        SpinKitView connectionProgress = findViewById(R.id.av_connection);
        connectionProgress.setVisibility(View.INVISIBLE);
        ImageViewCompat.setImageTintList(imgBgConnectionButton, ColorStateList.valueOf(ContextCompat.getColor(mContext, R.color.LimeGreen)));
        CardView cvCoonectOuterSelectionIndicator = findViewById(R.id.cv_connect_outer_selection_indicator);
        cvCoonectOuterSelectionIndicator.setCardBackgroundColor(mContext.getResources().getColor(R.color.LimeGreen));
        cvCoonectOuterSelectionIndicator.setVisibility(View.VISIBLE);
        cvCoonectOuterSelectionIndicator.setAlpha(0.5f);
    }

    /**
     * The default look hides both the spinner and the ring and tints the button light grey.
     */
    private void showDefault() {
        SpinKitView connectionProgress = findViewById(R.id.av_connection);
        connectionProgress.setVisibility(View.INVISIBLE);
        ImageViewCompat.setImageTintList(imgBgConnectionButton, ColorStateList.valueOf(ContextCompat.getColor(mContext, R.color.LightGrey)));
        CardView cvCoonectOuterSelectionIndicator = findViewById(R.id.cv_connect_outer_selection_indicator);
        cvCoonectOuterSelectionIndicator.setVisibility(View.GONE);

    }

    /**
     * On each remote config change it refreshes the server tag and notification and stores the
     * mandatory version that checkMandatoryUpdate reads on the next resume.
     */
    @Override
    public void onValueChange() {
        setServerTag();
        sliderNotificationManager.updateNotification(false);
        storage.setMandatoryVersion(Configuration.getRemoteConfig().getLong("kandamrugam_nirbandham"));
    }

    /**
     * Counts down from the stored validity in one-second ticks. Each tick recomputes the text from
     * storage rather than millisUntilFinished. On finish it invalidates the user and stops the
     * VPN, and it opens the launcher only while the activity is visible.
     */
    void startCountDown() {
        cancelTimer();
        tvRemainingValidityValue = findViewById(R.id.remaining);
        cTimer = new CountDownTimer(storage.getRewardedValidity() - System.currentTimeMillis(), 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                tvRemainingValidityValue.setText(getRewardedValidityForDisplay());
            }

            @Override
            public void onFinish() {
                tvRemainingValidityValue.setText(R.string.your_validity_expired);

                Utils.invalidateUser(mContext);
                Utils.stopVpn(mContext);
                if (Utils.isActivityVisible()) {
                    openLauncherActivity(false);
                }
            }
        };
        cTimer.start();
    }

    /**
     * Cancels without clearing the reference; calling cancel on a timer that already finished has
     * no effect.
     */
    void cancelTimer() {
        if (cTimer != null) {
            cTimer.cancel();
        }
    }

    @Override
    public void finish() {
        super.finish();
    }

    @Override
    public void onChangeNetworkStatus(boolean status) {
        // Shows the same toast whatever the reported status.
        Toast.makeText(mActivity, "done", Toast.LENGTH_SHORT).show();
    }

    /**
     * The offers button is shown only when both promo switches are on; otherwise it becomes
     * INVISIBLE and keeps its space. It acts on the static instance rather than this.
     */
    @Override
    public void onHasActivePromoFound() {
        View btnOffers = executorActivity.findViewById(R.id.btn_offers);
        boolean isPromoEnabled = Configuration.getRemoteConfig().getBoolean(Configuration.IS_PROMO_ENABLED) && Configuration.getRemoteConfig().getBoolean(Configuration.IS_PROMO_LABEL_ENABLED);
        if (isPromoEnabled) {
            btnOffers.setVisibility(View.VISIBLE);
        } else {
            btnOffers.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onNoActivePromoFound() {
        executorActivity.findViewById(R.id.btn_offers).setVisibility(View.INVISIBLE);
    }


    /**
     * Only the cumulative received byte count is passed on; outgoing bytes and per-interval
     * differences are ignored.
     */
    @Override
    public void updateByteCount(long inBytes, long outBytes, long diffIn, long diffOut) {
        ReviewPrompter.getInstance().setDownloadedBytes(inBytes);
    }

    private void configTestMode(Activity activity) {
    }

    private void tvRecyclerInit(Context context) {

    }

}
