/*
 * Entry screen that decides where a launch goes. On devices that are not TVs it shows a loading
 * layout, logs the launch, subscribes to messaging topics and, once a remote-config fetch
 * completes (successfully or not), starts LandingActivity and finishes. On TVs it initializes
 * analytics and calls loadFromRemoteConfig; on success, initializeApp builds the server list,
 * wires the purchase layout and dispatches on the stored auth mode to either open ExecutorActivity
 * or reveal activation options. Billing results return through the IABStatusListener callbacks,
 * rewarded ads through afterAdShown and key logins through onActivityResult with request code 100,
 * and each success path ends in openMainActivity. Shared state lives in Storage (auth mode and
 * expiry timestamps) and in flags such as isGoingToUpgradePlan and isAppInitialized.
 */
package de.blinkt.openvpn.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.UiModeManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;

import com.lanbeto.ads.display.AdCompletion;
import com.lanbeto.ads.display.DisplayManager;
import com.lanbeto.ads.error.PlacementDisplayStatus;
import com.lanbeto.lifecycle.LanbeToConfiguration;
import com.android.billingclient.api.SkuDetails;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.FirebaseApp;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.RemoteConfig;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.mitavio.ads.SplAdManager;
import com.mitavio.ads.SplPlacementManager;
import com.mitavio.ads.api.ApiData;
import com.mitavio.analytics.AdImpressions;
import com.mitavio.analytics.FireBaseEventLogger;
import com.mitavio.helper.Handler;
import com.mitavio.helper.Utils;
import com.mitavio.landing.LandingActivity;
import com.mitavio.migration.RemoteConfigListener;
import com.mitavio.promotions.PromoManager;
import com.mitavio.servers.ServerConfig;
import com.mitavio.widget.MitavioLoader;

import de.blinkt.openvpn.Configuration;
import de.blinkt.openvpn.Helper;
import de.blinkt.openvpn.R;
import de.blinkt.openvpn.Storage;
import de.blinkt.openvpn.inAppPurchase.Errors.IABException;
import de.blinkt.openvpn.inAppPurchase.GIABService;
import de.blinkt.openvpn.inAppPurchase.IABStatusListener;
import de.blinkt.openvpn.inAppPurchase.SubscriptionPlanListener;
import de.blinkt.openvpn.inAppPurchase.helpers.SubscriptionViewHelper;
import de.blinkt.openvpn.inAppPurchase.model.Price;
import de.blinkt.openvpn.inAppPurchase.model.ProductItem;
import de.blinkt.openvpn.inAppPurchase.model.ProductList;
import de.blinkt.openvpn.inAppPurchase.model.SubscriptionItem;
import de.blinkt.openvpn.inAppPurchase.model.Validity;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class LaunchActivity extends Activity
        implements View.OnClickListener, RemoteConfigListener, IABStatusListener {

    static final String TAG = "Launcher Activity";
    /**
     * Filled from remote config inside setupSupport's fetch callback; while it is still null the
     * support button does nothing.
     */
    String whatsappSupportContact = null;
    /**
     * Taken from the launch intent extra. When true, initializeApp skips the auth-mode dispatch,
     * setActivationOptionsVisibility skips the promotional grant, and the free or close buttons
     * open the main screen directly instead of showing an ad.
     */
    boolean isGoingToUpgradePlan = false;
    /**
     * Set asynchronously by checkForDeepLinks. It is read only when setUpLandingPage runs, so a
     * link that resolves after the landing page is built does not hide the free option.
     */
    boolean followingSubscriptionDeepLink = false;
    /**
     * Set only after the config succeeds and the servers are built; showResumeAd checks it, so an
     * onResume before that point shows no ad.
     */
    private boolean isAppInitialized = false;
    /**
     * Set only through checkDebugDeepLinks on debuggable builds; it forces the promotional grant
     * and is forwarded to ExecutorActivity by addDebugParams.
     */
    private boolean isDebugPromotionalEnabled = false;
    private boolean isDeviceTV = false;
    /**
     * Disposed both when the config load succeeds and in onDestroy, so the overlay cannot outlive
     * the activity.
     */
    private AlertDialog adInitializationDialog;
    /**
     * Assigned only on the TV branch of onCreate; initializeApp, the landing page animations and
     * openMainActivity all depend on it being set.
     */
    Context mContext;
    GIABService googleBillingService;
    MitavioLoader mitavioLoader;
    SharedPreferences preferences;
    Storage storage;
    ServerConfig serverConfig;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Analytics event logged on every creation, on TV and non-TV alike, before any branching.
        AppEventsLogger logger = AppEventsLogger.newLogger(this);
        logger.logEvent("app opened");

        LanbeToConfiguration.getInstance().setExternalAnalytics(AdImpressions.getInstance());
        ApiData.initialize(this);

        // Registered for every device type, so the mandatory-version check runs whenever
        // Configuration notifies its listeners, including on the path that hands off to
        // LandingActivity.
        Configuration.addListener(this::checkMandatoryUpdate);
        isDeviceTV = isDeviceTV(this);

        if (isDeviceTV) {
            Configuration.setActivityContext(this);
        }

        // Non-TV path: nothing below the else runs, so initializeApp, billing and the auth-mode
        // dispatch never run on phones from here.
        if (!isDeviceTV) {
            setContentView(R.layout.loading);
            FireBaseEventLogger.getInstance(this).logLaunchScreen();
            PromoManager.getInstance().subscribe(this);
            subscribeToFCMTopics();
            // The callback ignores task success, so LandingActivity starts even when the fetch
            // fails; this activity then finishes and leaves the back stack.
            RemoteConfig.getInstance().fetchConfig(new OnCompleteListener() {
                @Override
                public void onComplete(@NonNull Task task) {
                    Intent intent = new Intent(LaunchActivity.this, LandingActivity.class);
                    startActivity(intent);
                    LaunchActivity.this.finish();
                }
            });
        } else {
            if (isDeviceTV) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
            // Must be set before loadFromRemoteConfig, because initializeApp reads mContext to
            // detect the TV mode and to start activities.
            mContext = this;
            initializeFBAnalytics();

            // Clears any overlay from an earlier creation before a new one may be shown.
            Utils.disposeDialog(adInitializationDialog);
            if (!isDeviceTV) {
                adInitializationDialog = Helper.showOverlay(this, "Loading. Please wait", 3000);
                adInitializationDialog.setOwnerActivity(this);
            }

            // Everything else on the TV path waits on this fetch; a failed fetch ends in the
            // no-internet dialog.
            loadFromRemoteConfig();
        }
    }

    /**
     * Listener body for configuration changes: stores the remote minimum version first, then asks
     * Utils whether this build is below it. If so, it launches InAppUpdateActivity with
     * is_mandatory_update set, from the context currently held by Configuration.
     */
    private void checkMandatoryUpdate() {
        Storage.getInstance().setMandatoryVersion(Configuration.getRemoteConfig().getLong("kandamrugam_nirbandham"));
        if (Utils.requireForceUpdate(Storage.getInstance().getMandatoryVersion())) {
            Intent intent = new Intent(Configuration.getCurrentContext(), InAppUpdateActivity.class);
            intent.putExtra("is_mandatory_update", true);
            startActivity(intent);
        }
    }

    /**
     * Topic subscriptions are fire-and-forget; the returned tasks are not observed, so a failed
     * subscription is silent.
     */
    private void subscribeToFCMTopics() {
        FirebaseMessaging.getInstance().subscribeToTopic("update");
        FirebaseMessaging.getInstance().subscribeToTopic("pin-verification");
        FirebaseMessaging.getInstance().subscribeToTopic("server_list");
        FirebaseMessaging.getInstance().subscribeToTopic("advertisement");
    }

    /**
     * Static so other classes can reuse it; it compares the current UI mode type with the
     * television constant, so a phone or tablet returns false.
     */
    public static boolean isDeviceTV(Context context) {
        UiModeManager uiModeManager = (UiModeManager) context.getSystemService(UI_MODE_SERVICE);
        return (uiModeManager.getCurrentModeType() == android.content.res.Configuration.UI_MODE_TYPE_TELEVISION);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent makes later getIntent reads see the newest launch data;
        // those reads happen only in initializeApp, so an intent arriving after that point is not
        // acted on again.
        setIntent(intent);
    }

    @Override
    protected void onStart() {

        super.onStart();
    }

    /**
     * Loads config for the TV path. The order inside the success branch matters: initializeApp
     * creates the storage and serverConfig fields, so buildConfig and setShuffle would fail if
     * they ran before it.
     */
    private void loadFromRemoteConfig() {
        Log.i("RCtoS3", "rc is loading");
        RemoteConfig.getInstance().fetchConfig(new OnCompleteListener() {
            @Override
            public void onComplete(@NonNull Task task) {

                // Any unsuccessful fetch goes to a blocking dialog; there is no retry from here.
                if (!task.isSuccessful()) {
                    handleNoInternet();
                } else {
                    Utils.disposeDialog(adInitializationDialog);
                    initializeApp();
                    // The four remote strings are passed in a fixed positional order; swapping
                    // them would feed the wrong lists into the server builder.
                    serverConfig.buildConfig(Configuration.getRemoteConfig().getString("kanda_mrugam_kurippadi_v3"),
                            Configuration.getRemoteConfig().getString("debug_servers"),
                            Configuration.getRemoteConfig().getString("kanda_mrugam_vaal_v3"),
                            Configuration.getRemoteConfig().getString("configForDisabledRegion"));
                    serverConfig.selectDefaultServer();
                    // Set before showResumeAd so that the first ad call on this path is not
                    // skipped by its guard.
                    isAppInitialized = true;

                    showResumeAd();

                    Utils.registerWifiStateBroadcast(Configuration.getCurrentContext());
                    storage.setShuffle(Configuration.getRemoteConfig().getString("shuffle"));
                    Utils.updatePublicIP();

                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        // On TVs, Back sends the task to the background and opens the home screen instead of
        // finishing, so the launcher state survives.
        if (isDeviceTV) {
            moveTaskToBack(true);
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            this.startActivity(intent);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Returns false when there is no active network; a network that is still connecting counts as
     * online.
     */
    private boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return (netInfo != null && netInfo.isConnectedOrConnecting());
    }

    /**
     * Shows a cancelable dialog whose message ends with the last fetch timestamp in milliseconds
     * as a diagnostic code. Cancelling it ends the whole process through System.exit, and the
     * failure is recorded as a non-fatal exception.
     */
    private void handleNoInternet() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setCancelable(true);

        builder.setMessage("Configuration not fetched properly, please check internet connection and your system time. If you are having internet and still seeing this message, please drop an email to bugs@vpnapp.example\n code: " + Configuration.getRemoteConfig().getInfo().getFetchTimeMillis());

        AlertDialog dialog = builder.create();

        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                System.exit(0);
            }
        });
        dialog.show();

        FirebaseCrashlytics.getInstance().recordException(new IllegalAccessError("Firebase is unavailable in the first load"));
    }

    /**
     * Runs once, after a successful config fetch on the TV path. The layout is chosen first
     * because every findViewById below depends on it; the TV layout also wires the offline
     * activation card.
     */
    private void initializeApp() {
        isDeviceTV = isDeviceTV(mContext);
        // The billing service is given this activity both as its context and as its
        // IABStatusListener, so validity results come back to onValidityFound,
        // onValidityExpiryFound or onExceptionHappened.
        googleBillingService = new GIABService(LaunchActivity.this, LaunchActivity.this);

        if (isDeviceTV) {
            setContentView(R.layout.tv_loading_layout);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            setUpOfflineActivationUI();
        } else {
            setContentView(R.layout.activity_purchase_subscription);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // Private preferences file named AUTH; storage and serverConfig are singletons shared with
        // the rest of the app.
        preferences = getSharedPreferences("AUTH", MODE_PRIVATE);
        storage = Storage.getInstance();

        serverConfig = ServerConfig.getInstance();
        mitavioLoader = new MitavioLoader();
        Utils.setMitavioLoader(mitavioLoader);

        Utils.fetchFCMToken();

        setupSupport();


        // Order matters: the debug promotional flag must be set before the auth dispatch below can
        // reach setActivationOptionsVisibility, and key activation may start LoginActivity before
        // the dynamic-link lookup even answers.
        checkDebugDeepLinks();
        keyActivationFromURI();
        checkForDeepLinkSuppresError();


        // These lookups must follow setContentView; setStatus, onClick and the scrolling code
        // assume they are non-null.
        lytContentMain = findViewById(R.id.lyt_content_main);
        tvBillingStatus = findViewById(R.id.tv_billing_status);
        btnSubscribe = findViewById(R.id.btn_buy_subscription);
        btnSubscribe.setOnClickListener(LaunchActivity.this);
        btnEnterScecretKey = findViewById(R.id.btn_enter_secret_key);
        btnEnterScecretKey.setOnClickListener(LaunchActivity.this);
        btnWatchAd = findViewById(R.id.btn_buy_rewarded_credit);
        btnWatchAd.setOnClickListener(LaunchActivity.this);
        tvLaberOR = findViewById(R.id.tv_label_OR);
        tvLabelOR1 = findViewById(R.id.tv_label_OR_1);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // A missing extra yields false, so a plain launch runs the auth-mode dispatch.
            isGoingToUpgradePlan = extras.getBoolean("is_going_to_upgrade_plan");
        }

        if (!isGoingToUpgradePlan) {

            // Dispatch on the stored auth mode: 222 checks the key login, 333 and 555 open the
            // main screen at once, 444 checks the rewarded expiry, 888 checks the promotional
            // expiry, and any other value starts an asynchronous billing validity check.
            switch (storage.getAuthMode()) {
                case 222:
                    handleKeyAuth();
                    break;
                case 333:
                    openMainActivity();
                    break;
                case 555:
                    openMainActivity();
                    break;
                case 444:
                    handleRewardedValidity();
                    break;
                case 888:
                    handlePremiumPromotionalAuth();
                    break;

                default:
                    checkIABValidity();
                    break;
            }
        } else {
            handilePremiumSubcriptionEvent();
        }

        // Runs in every branch, including after openMainActivity has already been called from the
        // switch.
        setupSubscription();

        // Promotional users on non-TV layouts lose the first feature row.
        if (Utils.isPromotionalUser() && !isDeviceTV) {
            findViewById(R.id.lyt_feature1).setVisibility(View.GONE);
        }
    }

    /**
     * TV only: the card changes color with focus so that D-pad navigation shows which control is
     * selected, and selecting it opens LoginActivity.
     */
    private void setUpOfflineActivationUI() {
        CardView btnOfflineActivation = findViewById(R.id.lyt_offline_activation);
        btnOfflineActivation.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    btnOfflineActivation.setCardBackgroundColor(Color.parseColor("#333333"));
                } else {
                    btnOfflineActivation.setCardBackgroundColor(Color.parseColor("#888888"));
                }
            }
        });
        btnOfflineActivation.setOnClickListener(v -> launchLoginActivity());
    }

    /**
     * Upgrade path: shows the landing page and builds the key subscription view, whose click also
     * opens LoginActivity with request code 100.
     */
    private void handilePremiumSubcriptionEvent() {
        View mainScreen = findViewById(R.id.screen_main);
        View landingPage = findViewById(R.id.lyt_landing_page);

        showLandingPageComponents(landingPage, mainScreen);

        SubscriptionViewHelper.generateKeySubscriptionView(this, v -> {
            launchLoginActivity();
        });
    }

    /**
     * The visibility guard makes repeated calls a no-op, so the slide animation and the click
     * wiring in setUpLandingPage run only once per display.
     */
    private void showLandingPageComponents(View landingPage, View mainScreen) {
        if (landingPage.getVisibility() != View.VISIBLE) {
            landingPage.setVisibility(View.VISIBLE);
            mainScreen.setVisibility(View.GONE);
            landingPage.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.slide_bottum_up));
            setStatus("");
            setUpLandingPage(this);
            tvLoaderSwitchToPremiumLayout();
        }
    }

    /**
     * Builds the plan list from the billing service's available subscriptions. Terms are added
     * before the query and again in both callbacks, so they appear whether or not the details
     * arrive.
     */
    private void setupSubscription() {
        SubscriptionViewHelper.addSubTermsToview((Activity) mContext);

        List<String> skuList = new ArrayList<>();
        for (SubscriptionItem subscriptionItem :
                googleBillingService.getAvailableSubscriptions()) {
            skuList.add(subscriptionItem.getSku());
        }

        // The first SKU becomes the premium card's tag, which billingSkuClick reads when that card
        // is tapped; with an empty list the card has no tag.
        if (skuList.size() > 0) {
            findViewById(R.id.lyt_premium).setTag(skuList.get(0));
        }

        googleBillingService.getFullSubDetails(skuList, new SubscriptionPlanListener() {
            @Override
            public void onSubUpdate(List<SkuDetails> skuDetailsList) {
                googleBillingService.includePromotionalPlans();
                SubscriptionViewHelper.generateSubscriptionView((Activity) mContext,
                        skuDetailsList,
                        v -> billingSkuClick(v),
                        isDeviceTV);
                // The fetched details are cached as JSON so that a later failed query can still
                // render plans.
                Storage.getInstance().setCustom("skuDetailsList", new Gson().toJson(skuDetailsList));
                SubscriptionViewHelper.addSubTermsToview((Activity) mContext);
            }

            @Override
            public void onFailure() {
                // Fallback: restores the cached list, if any. With nothing cached, only the terms
                // are shown and no plan buttons are generated.
                String skuListString = Storage.getInstance().getCustom("skuDetailsList", "");
                if (!skuListString.isEmpty()) {
                    Type listType = new TypeToken<List<SkuDetails>>() {
                    }.getType();
                    List<SkuDetails> skuDetailsList = new Gson().fromJson(skuListString, listType);
                    googleBillingService.includePromotionalPlans();
                    SubscriptionViewHelper.generateSubscriptionView((Activity) mContext, skuDetailsList, v -> billingSkuClick(v), isDeviceTV);
                }
                SubscriptionViewHelper.addSubTermsToview((Activity) mContext);

            }
        });
    }

    /**
     * The SKU comes from the view's tag. A null tag throws inside the try and falls through, like
     * an empty tag, to hiding the loader and showing an error toast; only a non-empty SKU starts
     * the purchase flow.
     */
    private void billingSkuClick(View v) {
        try {
            String sku = v.getTag().toString();
            if (sku != null && !sku.isEmpty()) {
                googleBillingService.launchPurchaseFlow(sku, "subs");
                return;
            }
        } catch (Exception e) {
        }
        Utils.hideMitavioLoader();
        Utils.showToast("Error : Something went wrong! Please try again later.");
    }

    /**
     * The loader is skipped on TVs and while finishing, but the validity check always starts; its
     * outcome arrives through the listener callbacks.
     */
    private void checkIABValidity() {
        if (!isFinishing()) {
            if (!isDeviceTV)
                mitavioLoader.showLoading("Initializing");
        }
        googleBillingService.checkValidity(GIABService.IN_APP_ACTION.ANY);
    }

    private void disableFreeMode() {
        btnWatchAd.setVisibility(View.GONE);
        tvLabelOR1.setVisibility(View.GONE);
    }

    /**
     * Mode 444 stores an absolute expiry in epoch milliseconds; havingRewardedValidity compares it
     * with the current time.
     */
    private void handleRewardedValidity() {
        if (havingRewardedValidity()) {
            openMainActivity();
        } else {
            setActivationOptionsVisibility();
        }
    }

    /**
     * Delegates the key check to Utils; a failure falls back to the activation options instead of
     * the billing check.
     */
    private void handleKeyAuth() {
        if (Utils.isKeyAuthenticated(this)) {
            openMainActivity();
        } else {
            setActivationOptionsVisibility();
        }
    }

    /**
     * Promotional mode 888 uses its own stored expiry timestamp, separate from the rewarded one.
     */
    private void handlePremiumPromotionalAuth() {
        if (System.currentTimeMillis() < storage.getPremiumPromoValidity()) {
            openMainActivity();
        } else {
            setActivationOptionsVisibility();
        }
    }

    /**
     * The remote value is in minutes and is converted to milliseconds; for example, 30 gives 30 ×
     * 60 × 1000 = 1,800,000. It is stored under mode 444, so later launches treat it as rewarded
     * validity.
     */
    private void grantPromotionalAccess() {
        updateAuthStatusAndValidity(Configuration.getRemoteConfig().getLong("ryn_promotional_validity") * 60 * 1000);
        openMainActivity();
    }

    /**
     * Wraps the lookup so that any throwable, including an Error, is reported as non-fatal rather
     * than crashing the launch.
     */
    private void checkForDeepLinkSuppresError() {
        try {
            checkForDeepLinks();
        } catch (Throwable throwable) {
            FirebaseCrashlytics.getInstance().recordException(throwable);
        }
    }


    private void checkForDeepLinks() {
        FirebaseDynamicLinks.getInstance()
                .getDynamicLink(getIntent())
                .addOnSuccessListener(this, new OnSuccessListener<PendingDynamicLinkData>() {
                    @Override
                    public void onSuccess(PendingDynamicLinkData pendingDynamicLinkData) {
                        // Get deep link from result (may be null if no link is found)
                        if (pendingDynamicLinkData != null) {
                            Uri deepLink = pendingDynamicLinkData.getLink();
                            if (deepLink == null) {
                                return;
                            }

                            // A substring match on the whole link string, so any link whose text
                            // contains the plan path counts, whatever its scheme or query.
                            followingSubscriptionDeepLink = deepLink.toString().trim().contains("vpnapp.example/vpn-plans");
                        }
                    }
                })
                .addOnFailureListener(this, new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        System.out.println("Deep Link not received");
                    }
                });

    }

    private boolean isFollowingSubscriptionDeepLink() {
        return followingSubscriptionDeepLink;
    }

    /**
     * Handles view intents carrying a key parameter. A URI without that parameter yields null,
     * throws on isEmpty, and is caught and printed, so nothing starts.
     */
    private void keyActivationFromURI() {
        Intent intent = null;
        try {
            intent = getIntent();
            String action = intent.getAction();
            if (Intent.ACTION_VIEW.equals(action)) {
                Uri uri = intent.getData();
                String secretKey = uri.getQueryParameter("key");
                if (!secretKey.isEmpty()) {
                    activateWithKey(secretKey);
                }
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    private void checkDebugDeepLinks() {
        // Returns immediately unless the debuggable flag bit is set, so release builds ignore the
        // promo-user parameter.
        if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0) {
            return;
        }
        Intent intent = null;
        try {
            intent = getIntent();
            String action = intent.getAction();
            if (Intent.ACTION_VIEW.equals(action)) {
                Uri uri = intent.getData();
                String promoUser = uri.getQueryParameter("promo-user");
                if (!promoUser.isEmpty()) {
                    // parseBoolean returns true only for the text true (ignoring case); any other
                    // non-empty value turns the flag off.
                    setDebugPromotionalEnabled(Boolean.parseBoolean(promoUser));
                }
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    public boolean isDebugPromotionalEnabled() {
        return isDebugPromotionalEnabled;
    }

    public void setDebugPromotionalEnabled(boolean debugPromotionalEnabled) {
        isDebugPromotionalEnabled = debugPromotionalEnabled;
    }

    /**
     * Initializes Firebase and then the Facebook SDK with automatic init, advertiser ID collection
     * and automatic event logging turned on; debug logging is turned off last.
     */
    private void initializeFBAnalytics() {
        FirebaseApp.initializeApp(this);
        FacebookSdk.setAutoInitEnabled(true);
        FacebookSdk.setAdvertiserIDCollectionEnabled(true);
        FacebookSdk.setAutoLogAppEventsEnabled(true);
        FacebookSdk.fullyInitialize();
        FacebookSdk.setIsDebugEnabled(false);
    }

    @Override
    protected void onResume() {

        super.onResume();
        // Refreshes the activity context held by Configuration each time the screen returns to the
        // foreground, which checkMandatoryUpdate later uses to start activities.
        Configuration.setActivityContext(this);
        showResumeAd();
    }

    private void showResumeAd() {
        if (!isAppInitialized) return;
        SplAdManager.showResumeAd();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Completion for the reward ad. Only a failed display that the user cancelled is refused with
     * a toast; success, or failure for any other reason, grants the reward.
     */
    private AdCompletion afterAdShown() {
        return new AdCompletion() {
            @Override
            public void onAdCompletion(boolean status, PlacementDisplayStatus errorReason) {
                Log.i("AdLoading", "status : " + status + " -> " + errorReason.name());
                if (!status) {
                    if (errorReason == PlacementDisplayStatus.USER_CANCELLED) {
                        Toast.makeText(LaunchActivity.this, "Please watch ad completly", Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
                // The remote value is in minutes; for example, 60 gives 3,600,000 ms. It is also
                // stored as the maximum reward validity.
                long rewardedValidity = Configuration.getRemoteConfig().getLong("reward_validity");
                storage.setMaximumRewardValidity(rewardedValidity);
                updateAuthStatusAndValidity(rewardedValidity * 60 * 1000);
                openMainActivity();
            }
        };
    }


    /**
     * Built on the UI thread through Utils, so it can be called from background callbacks;
     * cancelling ends the process.
     */
    private void showInvalidTimeDialog() {

        Utils.runOnUi(() -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(LaunchActivity.this)
                    .setCancelable(true);

            builder.setMessage("Please check your device time settings");

            AlertDialog dialog = builder.create();

            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    System.exit(0);
                }
            });
            dialog.show();
        });

    }

    /**
     * Every grant is written as auth mode 444 with an absolute expiry of now plus the duration,
     * which handleRewardedValidity checks on later launches.
     */
    private void updateAuthStatusAndValidity(long durationInMillis) {
        storage.setAuthMode(444);
        storage.setRewardedValidity(System.currentTimeMillis() + durationInMillis);
    }

    /**
     * Skipped on TVs, where the layout has no support controls. The fetch callback activates the
     * fetched values before reading them and switches to the UI thread to change visibility.
     */
    private void setupSupport() {

        if (isDeviceTV) {
            return;
        }

        btnSupport = findViewById(R.id.btn_support);
        lytHelp = findViewById(R.id.lyt_help);
        RemoteConfig.getInstance().fetchConfig(new OnCompleteListener() {
            @Override
            public void onComplete(@NonNull Task task) {
                FirebaseRemoteConfig firebaseRemoteConfig = Configuration.getRemoteConfig();
                firebaseRemoteConfig.activate();
                whatsappSupportContact = firebaseRemoteConfig.getString("whatsapp_support_contact");
                Utils.runOnUi(new Handler() {
                    @Override
                    public void action() {
                        if (firebaseRemoteConfig.getBoolean(Configuration.SUPPORT_WIDGET_ON__MAIN)) {
                            lytHelp.setVisibility(View.VISIBLE);
                        } else {
                            lytHelp.setVisibility(View.GONE);
                        }
                    }
                });
            }
        });
        btnSupport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (whatsappSupportContact != null) {
                    // The stored contact is appended to a fixed chat URL and opened with a view
                    // intent.
                    String url = "https://wa.me/" + whatsappSupportContact;
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(url));
                    startActivity(i);
                }
            }
        });
    }

    /**
     * Shares request code 100 with launchLoginActivity, so onActivityResult handles both the same
     * way.
     */
    private void activateWithKey(String secretKey) {
        Intent intent = new Intent(this, LoginActivity.class);
        intent.putExtra("secret_key", secretKey);
        startActivityForResult(intent, 100);
    }

    TextView tvBillingStatus, tvLaberOR, tvLabelOR1;
    ScrollView lytContentMain;
    Button btnSubscribe, btnEnterScecretKey, btnWatchAd;
    ImageButton btnSupport;
    RelativeLayout lytHelp;

    /**
     * Posts to the UI thread because callers include background callbacks.
     */
    private void setStatus(String status) {
        LaunchActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tvBillingStatus.setText(status);
            }
        });
    }

    /**
     * Shows a status and adds the listener; the listener is not removed here.
     */
    private void setupConfiguration(RemoteConfigListener configChangeListener) {
        setStatus("getting Configuration..");
        Configuration.addListener(configChangeListener);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request 100 with result 200 or 202 opens the main screen; any other result leaves
        // this screen as it is.
        if (requestCode == 100 &&
                (resultCode == 200 || resultCode == 202)) {
            openMainActivity();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
        Utils.disposeDialog(adInitializationDialog);
        if (mitavioLoader != null) {
            mitavioLoader.hideLoading();
        }
        // Marks the first launch as done and releases the billing service; the null checks cover
        // the non-TV path, where initializeApp never ran.
        if (storage != null) storage.setFirstLaunchStatus(false);
        if (googleBillingService != null) {
            googleBillingService.clearObject();
        }
    }


    @Override
    public void onClick(View v) {
        // The close, free and reward buttons share one path; on the upgrade path they go straight
        // to the main screen.
        switch (v.getId()) {
            case R.id.close_landing_page:
            case R.id.btn_buy_rewarded_credit:
            case R.id.btn_use_for_fee:
                if (isGoingToUpgradePlan) {
                    openMainActivity();
                    return;
                }
                // When no ad is active the click does nothing; otherwise a reward interstitial
                // shows, and afterAdShown decides whether validity is granted.
                if (SplPlacementManager.getInstance().isAdActive()) {
                        DisplayManager.getInstance().showAd(SplPlacementManager
                            .getInstance()
                            .getInterstitialPlacement("REWARD", "WELCOME_AD_GROUP", afterAdShown(),
                                    Configuration.getRemoteConfig().getLong("ryn_ad_timeout"), true, 0L));
                }
                break;
            case R.id.btn_subscribe_one_month:
            case R.id.btn_subscribe_six_months:
            case R.id.lyt_premium:
            // Every plan button routes through billingSkuClick, so each needs its SKU set as its
            // tag.
            case R.id.btn_buy_subscription:
                billingSkuClick(v);
                break;
            case R.id.btn_enter_secret_key:
                launchLoginActivity();
                break;
            default: break;
        }
    }

    /**
     * On TVs, an empty promotional SKU opens the generic purchase screen; otherwise promotional
     * plans are included and that SKU is bought directly. Without a billing service, a new one is
     * created and the user is asked to retry.
     */
    private void processPurchaseSubscription() {
        if (isDeviceTV(mContext)) {
            if (googleBillingService != null) {
                String skuId = Configuration.getRemoteConfig().getString("ryn_promotional_sub_sku");

                if (skuId == null || skuId.equals("")) {
                    googleBillingService.showSubscriptionPurchaseScreen();
                } else {
                    googleBillingService.includePromotionalPlans();
                    googleBillingService.launchPurchaseFlow(skuId, "subs");
                }
            } else {
                Utils.hideMitavioLoader();
                googleBillingService = new GIABService(LaunchActivity.this, LaunchActivity.this);
                Toast.makeText(this, "Billing not ready, please try after some moments", Toast.LENGTH_SHORT).show();
            }
            return;
        }

        if (googleBillingService != null) {
            googleBillingService.showSubscriptionPurchaseScreen();
        }
    }

    /**
     * Not available on TVs; promotional users go to onboarding, everyone else to the purchase
     * screen.
     */
    private void processPurchaseKey() {
        if (isDeviceTV) {
            return;
        }
        if (Utils.isPromotionalUser() && googleBillingService != null) {
            startActivity(new Intent(mContext, OnBoardUIActivity.class));
        } else {
            if (googleBillingService != null) {
                googleBillingService.showSubscriptionPurchaseScreen();
            }
        }
    }

    private void launchLoginActivity() {
        startActivityForResult(new Intent(this, LoginActivity.class), 100);
    }


    /**
     * Starting the auth monitor may fail without blocking navigation; the exception is only
     * logged. The main screen is then started and this activity finishes, so Back does not return
     * here.
     */
    private void openMainActivity() {
        try {
            AuthMonitor.startAuthMonitor(mContext);
        } catch (Exception exception) {
            exception.printStackTrace();
            Log.e("LauncherActivity", "Scheduler", exception);
        }
        Intent intent = new Intent(mContext, ExecutorActivity.class);
        addDebugParams(intent);
        mContext.startActivity(intent);
        LaunchActivity.this.finish();
    }

    private void addDebugParams(Intent intent) {
        // The extra is added only when the flag is true, so its absence means disabled.
        if (isDebugPromotionalEnabled()) {
            intent.putExtra("enable_debug_promotion", isDebugPromotionalEnabled());
        }
    }

    private boolean havingRewardedValidity() {
        return System.currentTimeMillis() < storage.getRewardedValidity();
    }

    @Override
    public void onValueChange() {
        /**NOT USING HERE**/
    }


    void setActivationOptionsVisibility() {
        // Promotional users on non-TV devices, or the debug flag, get a timed grant and the main
        // screen, unless upgrading. The layout code below still runs on this activity before it
        // finishes.
        if (((Utils.isPromotionalUser() && !isDeviceTV) || isDebugPromotionalEnabled()) && !isGoingToUpgradePlan) {
            grantPromotionalAccess();
        }

        View mainScreen = findViewById(R.id.screen_main);
        View landingPage = findViewById(R.id.lyt_landing_page);

        // A remote switch chooses between the landing page and the classic main screen; on the
        // upgrade path the classic screen is always used.
        if (Configuration.getRemoteConfig().getBoolean("ryn_enable_landing_page_updated") && !isGoingToUpgradePlan) {
            showLandingPageComponents(landingPage, mainScreen);
        } else {

            if (Configuration.getRemoteConfig().getBoolean("key_sub_vpn")) {
                findViewById(R.id.btn_enter_secret_key).setVisibility(View.VISIBLE);
                findViewById(R.id.tv_label_OR).setVisibility(View.VISIBLE);
            }

            // Guarded by visibility so the slide animation plays once; the scroll is posted so it
            // runs after layout has measured the content.
            if (mainScreen.getVisibility() != View.VISIBLE) {
                tvLoaderSwitchToPremiumLayout();
                mainScreen.setVisibility(View.VISIBLE);
                landingPage.setVisibility(View.GONE);
                mainScreen.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.slide_bottum_up));
                setStatus("");
                lytContentMain.post(new Runnable() {
                    @Override
                    public void run() {
                        lytContentMain.fullScroll(View.FOCUS_UP);
                    }
                });
            }
        }
    }

    /**
     * TV only: fades the loader out over one second and reveals the content only when the fade
     * ends, so both are never visible together.
     */
    private void tvLoaderSwitchToPremiumLayout() {
        if (!isDeviceTV)
            return;
        RelativeLayout loaderLayout = findViewById(R.id.loader_animation_layout);

        loaderLayout.animate()
                .setDuration(1000)
                .alpha(0)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        lytContentMain
                                .setVisibility(View.VISIBLE);
                        loaderLayout.setVisibility(View.GONE);
                    }
                });
    }

    /**
     * Wires the landing-page controls to this activity's onClick. Prices come from a remote JSON
     * list, in which a validity of 30 marks the monthly plan and 180 the six-month plan.
     */
    private void setUpLandingPage(LaunchActivity launcherActivity) {

        CardView lytPremiumView = findViewById(R.id.lyt_premium);
        lytPremiumView.setOnClickListener(launcherActivity);

        if (!isDeviceTV)
            findViewById(R.id.close_landing_page).setOnClickListener(this);

        Button btnFree = findViewById(R.id.btn_use_for_fee);
        btnFree.setOnClickListener(launcherActivity);

        if (isFollowingSubscriptionDeepLink()) {
            btnFree.setVisibility(View.GONE);
            findViewById(R.id.lyt_OR).setVisibility(View.GONE);
        }

        Button btnOneMonthSubscription = findViewById(R.id.btn_subscribe_one_month);
        btnOneMonthSubscription.setOnClickListener(launcherActivity);

        Button btn6MonthSubscription = findViewById(R.id.btn_subscribe_six_months);
        btn6MonthSubscription.setOnClickListener(launcherActivity);

        try {
            ArrayList<ProductItem> items = new ArrayList<>();
            // A parse failure, or a missing list that makes productList null, is caught and
            // printed; the buttons then keep their layout text.
            ProductList productList = new Gson().fromJson(Configuration.remoteConfig.getString("ryn_iab_activation_plans"), ProductList.class);
            items = productList.getProductList();
            Price monthlyPrice = null;
            Price sixMonthPrice = null;

            if (items != null) {
                for (ProductItem item : items) {
                    // With duplicate validities the last matching item wins; for example, price
                    // 4.99 in currency USD gives "Buy for 4.99 USD/Month for One Month".
                    if (item.getValidity() == 30) {
                        monthlyPrice = new Price(item.getPrice(), item.getCurrency());
                    }
                    if (item.getValidity() == 180) {
                        sixMonthPrice = new Price(item.getPrice(), item.getCurrency());
                    }
                }

                if (monthlyPrice == null) {
                    btnOneMonthSubscription.setText(R.string.buy_for_one_month);
                } else {
                    btnOneMonthSubscription.setText("Buy for " + monthlyPrice.getAmount() + " " + monthlyPrice.getCurrency() + "/Month for One Month");
                }
                if (sixMonthPrice == null) {
                    btn6MonthSubscription.setText(R.string.buy_six_month_at_offer_price);
                } else {
                    btn6MonthSubscription.setText("Buy for " + sixMonthPrice.getAmount() + " " + sixMonthPrice.getCurrency() + "/Month for Six Months");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        lytContentMain.post(new Runnable() {
            @Override
            public void run() {
                lytContentMain.fullScroll(View.FOCUS_UP);
            }
        });
    }

    /**
     * A null validity only hides the loader and leaves the screen unchanged; otherwise the auth
     * mode and expiry come from the billing result before navigation.
     */
    @Override
    public void onValidityFound(Validity validity) {
        mitavioLoader.hideLoading();
        if (validity != null) {
            storage.setAuthMode(validity.getAuthMode());
            storage.setLicenseExpiryTime(validity.getExpiryInMillis());
            openMainActivity();
        }
    }

    /**
     * An expired purchase falls through to the same activation options as a failed key or reward
     * check.
     */
    @Override
    public void onValidityExpiryFound() {
        mitavioLoader.hideLoading();
        setActivationOptionsVisibility();
    }


    @Override
    public void onExceptionHappened(String reason, boolean isRetrievalFault) {
        mitavioLoader.hideLoading();
        Snackbar snackbar = Snackbar.make((findViewById(R.id.lyt_content_main)), reason, Snackbar.LENGTH_LONG);

        // Only retrieval faults offer a retry, which repeats the validity check for any action and
        // shows the loader again.
        if (isRetrievalFault) {
            snackbar.setAction("RETRY", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    googleBillingService.checkValidity(GIABService.IN_APP_ACTION.ANY);
                    mitavioLoader.showLoading("Retrying, Please Wait..");
                }
            });
        }

        snackbar.setActionTextColor(getResources().getColor(android.R.color.holo_red_light)).show();
        // The activation options are shown whether or not a retry is offered, so the user is not
        // left on the loader.
        setActivationOptionsVisibility();

        // The reason and the screen name are attached as custom keys before the non-fatal
        // exception is recorded, so they appear with that report.
        FirebaseCrashlytics.getInstance().setCustomKey("IAB_exception", reason);
        FirebaseCrashlytics.getInstance().setCustomKey("Screen", "Launch Activity");
        FirebaseCrashlytics.getInstance().recordException(new IABException());
    }
}
