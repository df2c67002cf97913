/*
 * Runs the landing screen that sits in front of ExecutorActivity. On creation it checks for a
 * valid stored licence or an active Play Store subscription and moves straight on to the main
 * screen when one is found. Otherwise it shows a wait overlay, starts a billing validity check and
 * fetches Remote Config. When the fetch succeeds, onComplete picks the landing URL and probes it
 * over HTTP, and resetWebView builds a fresh WebView that puts itself into the layout once its
 * page finishes, then calls the page's setupView script. The page reports back through
 * JSInterface, and ad and reward results send the user on to the main screen or a reward status
 * page.
 */
package com.mitavio.landing;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.URLUtil;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.lifecycle.Lifecycle;

import com.lanbeto.ads.display.AdCompletion;
import com.lanbeto.ads.display.DisplayManager;
import com.lanbeto.ads.error.PlacementDisplayStatus;
import com.amazonaws.util.StringUtils;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.remoteconfig.RemoteConfig;
import com.mitavio.ads.SplAdManager;
import com.mitavio.ads.SplPlacementManager;
import com.mitavio.authmonitor.Authenticator;
import com.mitavio.external.ExternalLibrary;
import com.mitavio.helper.AppRcData;
import com.mitavio.helper.Handler;
import com.mitavio.helper.Utils;
import com.mitavio.servers.ServerConfig;
import com.mitavio.subscription.SubscriptionManager;
import com.mitavio.widget.MitavioLoader;

import de.blinkt.openvpn.Configuration;
import de.blinkt.openvpn.Helper;
import de.blinkt.openvpn.R;
import de.blinkt.openvpn.Storage;
import de.blinkt.openvpn.activities.AuthMonitor;
import de.blinkt.openvpn.activities.ExecutorActivity;
import de.blinkt.openvpn.activities.RewardStatusPage;
import de.blinkt.openvpn.inAppPurchase.GIABService;
import de.blinkt.openvpn.inAppPurchase.IABStatusListener;
import de.blinkt.openvpn.inAppPurchase.model.Validity;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;

import static de.blinkt.openvpn.Configuration.DEFAULT_LANDING_PAGE;
import static de.blinkt.openvpn.Configuration.REMOTE_CONFIG_SOURCE;
import static de.blinkt.openvpn.Configuration.getRemoteConfig;

/**
 * Three callback roles meet here: onComplete receives the Remote Config task, the
 * IABStatusListener methods receive GIABService results, and onAdCompletion is handed to
 * JSInterface so the page can report ads.
 */
public class LandingPageController implements OnCompleteListener, IABStatusListener, AdCompletion {
    public static final String RYN_WEBVIEW_URL_JSON = "ryn_webview_url_json";
    public static final String CUSTOM_STORE_WEBVIEW_JS_SKU_DETAILS = "cs_weview_js_sku_details";
    public static final String JS_PREFIX = "android";
    public static final String WAIT_MESSAGE = "Loading. Please wait";
    /**
     * Static, so it outlives this controller; every resetWebView call replaces it with a new
     * instance, and both page-finished handlers attach this field to the layout rather than their
     * view argument.
     */
    public static WebView webView;
    /**
     * Set from the launch extras in the constructor; while true, setupAuthentication ignores an
     * existing valid licence and keeps the user on the landing page.
     */
    public static boolean is_going_to_upgrade;
    public static final int REQ_CODE_REWARD_STATUS = 150;
    public static final String IS_GOING_TO_UPGRADE_PLAN = "is_going_to_upgrade_plan";
    private Authenticator authenticator;
    /**
     * Script URL loaded after every page finish so the landing page runs its own setupView with
     * the "google" argument; setWebviewJSfunction writes the same value again.
     */
    private String webviewJSfunction = "javascript:setupView(\"google\");";
    private GIABService billingService;
    private LandingActivity activity;
    private AlertDialog dialog;
    private Storage storage;
    private boolean isAppInitialized = false;
    private String selectedSKU;
    /**
     * Last URL given to resetWebView. It starts empty, so the first call always builds a WebView,
     * and a later call with the same URL does nothing.
     */
    private String previousURL="";

    /**
     * Order matters: authenticator, billingService and is_going_to_upgrade must all be set before
     * setupAuthentication, which reads the flag and calls setupView, which uses the billing
     * service.
     */
    public LandingPageController(LandingActivity landingActivity, Bundle extras) {
        activity = landingActivity;
        storage = Storage.getInstance();
        authenticator = new Authenticator(storage, landingActivity);
        billingService = new GIABService(activity, this);
        Utils.setMitavioLoader(new MitavioLoader());
        new ExternalLibrary(landingActivity).initializeLib();
        is_going_to_upgrade = isGoingUpgrade(extras);
        setupAuthentication();
        dummyAnimateBrowserProgress();
    }

    public void setupAuthentication() {
        // With a valid licence and no upgrade request, the auth monitor starts and the main screen
        // opens, yet the page is still loaded, only without the wait overlay.
        if (!is_going_to_upgrade && authenticator.checkExistingValidity()) {
            AuthMonitor.startAuthMonitor(activity);
            gotoMainActivity();
            setupView(false);
        } else {
            setupView(true);
            // On an active subscription, auth mode 333 is stored and the main screen opens. With
            // no active subscription but a stored mode of 333, the user is invalidated, so a
            // lapsed subscription is cleared here.
            SubscriptionManager.INSTANCE.checkPlayStoreSubscription(hasActivePlayStoreSubscription -> {
                if (hasActivePlayStoreSubscription)
                {
                    Storage.getInstance().setAuthMode(333);/////active
                    gotoMainActivity();
                }else if (Storage.getInstance().getAuthMode()==333)
                {
                    //no longer subscribed
                    Utils.invalidateUser(activity);
                }
                return null;
            });
        }
    }

    /**
     * Timed status text only: the bar is set to 100 at once, then four fixed messages appear one
     * second apart, about three seconds in total, with nothing read from any real connection.
     */
    private void dummyAnimateBrowserProgress() {
        ProgressBar browserProgress = activity.findViewById(R.id.browserProgress);
        browserProgress.setProgress(100);
        TextView browserStatus = activity.findViewById(R.id.browser_status);
        // The sleeps run on this background thread so the UI is not blocked; each text change is
        // posted back through runOnUi because views may only be touched on the UI thread.
        new Thread() {
            @Override
            public void run() {
                Utils.runOnUi(new Handler() {
                    @Override
                    public void action() {
                        //find server
                        browserStatus.setText("Browser status: Server Determining");
                    }
                });
                Long illusionTimeSmall = 1000L;
                Utils.sleep(illusionTimeSmall);
                Utils.runOnUi(new Handler() {

                    @Override
                    public void action() {
                        browserStatus.setText("Browser status: Server Determined");
                    }
                });
                Utils.sleep(illusionTimeSmall);
                Utils.runOnUi(new Handler() {

                    @Override
                    public void action() {
                        browserStatus.setText("Browser status: Connection Estabilished");
                    }
                });
                Utils.sleep(illusionTimeSmall);
                Utils.runOnUi(new Handler() {

                    @Override
                    public void action() {
                        browserStatus.setText("Browser Connected: France");
                        browserProgress.setIndeterminate(false);
                        browserProgress.setProgress(100);
                    }
                });
            }
        }.start();
    }

    public void handleBackButton() {
        // Without a valid licence the task is moved to the back instead of finishing, so the
        // landing page is still there when the app returns.
        if (hasValidity()) gotoMainActivity();
        else activity.moveTaskToBack(true);
    }

    public boolean hasValidity() {
        return authenticator.checkExistingValidity();
    }

    public boolean isPremiumUser() {
        return authenticator.isPremiumUser();
    }

    /**
     * The page is preloaded from the stored URL straight away; the URL chosen after Remote Config
     * arrives replaces it later through onComplete and setUpWebView.
     */
    public void setupView(boolean showLoader) {
        setWebviewJSfunction();
        preloadWebView();
        if (showLoader)
            dialog = Helper.showOverlay(activity, WAIT_MESSAGE, 12000);
        billingService.checkValidity(GIABService.IN_APP_ACTION.ANY);
        RemoteConfig.getInstance().fetchConfig(this::onComplete);
    }

    public void setWebviewJSfunction() {
        webviewJSfunction = "javascript:setupView(\"google\");";
    }

    private boolean isGoingUpgrade(Bundle bundle) {
        // Missing extras and an absent key both count as not upgrading.
        if (bundle == null) return false;
        return bundle.getBoolean(IS_GOING_TO_UPGRADE_PLAN, false);
    }

    public void gotoMainActivity() {
        Log.i("activity", "Going to mainactivity");
        Intent mainActivity = new Intent(activity, ExecutorActivity.class);
        // REORDER_TO_FRONT brings an existing ExecutorActivity forward instead of stacking a
        // second copy on the back stack.
        mainActivity.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        activity.startActivity(mainActivity);
    }

    /**
     * Fallback chain: stored URL, then the Remote Config default, then the bundled asset. On a
     * first launch with nothing stored and an empty default, subscribe.html from assets is loaded.
     */
    private void preloadWebView() {
        String url = storage.getLandingPageUrl();
        if(StringUtils.isBlank(url)) {
            url = getRemoteConfig().getString(DEFAULT_LANDING_PAGE);
            if (url==null || url.trim().length() == 0) {
                url = "file:///android_asset/subscribe.html";
            }
        }
        resetWebView(url);
    }

    private void handleHttpError(final WebView webView, WebResourceRequest request, WebResourceResponse
            errorResponse, WebResourceError error) {
        // A failed icon or script leaves the page as it is; only a failed page gives way to the
        // default one, which is then shown.
        if (!request.isForMainFrame()) return;
        // Replaces the client installed by resetWebView, so further errors on the fallback load
        // are not handled again and the fallback URL is not saved as the landing page.
        webView.setWebViewClient(new WebViewClient() {
            public void onPageFinished(WebView view, String url) {
                LinearLayout viewGroup = activity.findViewById(R.id.landing_activity_layout);
                viewGroup.removeAllViews();
                if (webView.getParent() instanceof ViewGroup) ((ViewGroup) webView.getParent()).removeView(webView);
                viewGroup.addView(webView, 0);
                webView.loadUrl(webviewJSfunction);
                Utils.hideMitavioLoader();
            }
        });
        // The default page loads into the same WebView; setupWebview registers the JavaScript
        // interface on it again.
        setupWebview(webView, getRemoteConfig().getString(DEFAULT_LANDING_PAGE));
    }

    private void setupWebview(WebView webView, String url) {
        if (url == null || url.trim().length() == 0) {
            url = "file:///android_asset/subscribe.html";
        }
        // Empty or blank URLs fall back to the bundled asset before loading; the setupView script
        // sent right after loadUrl is sent again from onPageFinished once the page has loaded.
        Utils.setWebView(webView);
        webView.loadUrl(url);
        webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        webView.getSettings().setJavaScriptEnabled(true);
        // The page sees this object as "android"; it can reach billing and storage, and reports ad
        // results through onAdCompletion.
        webView.addJavascriptInterface(new JSInterface(billingService, activity, this::onAdCompletion, storage), JS_PREFIX);
        webView.loadUrl(webviewJSfunction);
    }

    @Override
    public void onComplete(Task task) {
        // A failed fetch shows the connection dialog and skips all setup below, so
        // isAppInitialized stays false and showResumeAd stays inert.
        if (!task.isSuccessful()) {
            handleNoInternet();
            return;
        }
        Log.d("RCtoS3", "RC completed, fetch completed time:" + getRemoteConfig().getString(REMOTE_CONFIG_SOURCE) + " " + new Date().toString());
        setUpWebView();
        // Set only after a successful fetch; showResumeAd checks it first.
        isAppInitialized = true;
        dismissOverlay();
        // The server list is built from four Remote Config strings whose keys are passed unchanged
        // to ServerConfig.
        ServerConfig.getInstance().buildConfig(getRemoteConfig().getString("kanda_mrugam_kurippadi_v3"),
                getRemoteConfig().getString("debug_servers"),
                getRemoteConfig().getString("kanda_mrugam_vaal_v3"), getRemoteConfig().getString("configForDisabledRegion"));

        Utils.registerWifiStateBroadcast(Configuration.getCurrentContext());
        Storage.getInstance().setShuffle(getRemoteConfig().getString("shuffle"));
        Utils.updatePublicIP();
    }

    private String getLatestUrl()
    {
        // Looks up the URL held under RYN_WEBVIEW_URL_JSON, with the Remote Config default page as
        // the fallback value.
        return new AppRcData().get(RYN_WEBVIEW_URL_JSON, getRemoteConfig().getString(DEFAULT_LANDING_PAGE));
    }

    private void setUpWebView() {
        final String finalURL = getLatestUrl();
        Log.i("webviewURL", "final : " + finalURL);
        // A malformed URL is accepted only when it equals the default-page value itself. For
        // example, "abc" with a different default goes straight to resetWebView with the default
        // page.
        if (finalURL.isEmpty() || (!URLUtil.isValidUrl(finalURL)
                && !finalURL.equals(getRemoteConfig().getString(DEFAULT_LANDING_PAGE)))) {
            Log.i("webviewURL", "invalid : " + finalURL);
            resetWebView(getRemoteConfig().getString(DEFAULT_LANDING_PAGE));
            return;
        }
        // Matching the stored URL means preloadWebView already loaded this page, so no probe is
        // made.
        if (storage.getLandingPageUrl().equals(finalURL))
            return;
        // check that the new page is reachable before switching to it
        AsyncTask.execute(() -> {
            // The probe runs off the UI thread with a 3000 ms connect timeout. Only code 200
            // switches to the new URL; any other code, redirects included, or any exception loads
            // the default page. Each outcome is posted to the UI thread because resetWebView
            // creates views.
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(finalURL).openConnection();
                connection.setConnectTimeout(3000);
                connection.connect();
                if (connection.getResponseCode() == 200)
                    Utils.runOnUi(() -> resetWebView(finalURL));
                else Utils.runOnUi(() -> resetWebView(getRemoteConfig().getString(DEFAULT_LANDING_PAGE)));
            } catch (Exception e) {
                Utils.runOnUi(() -> resetWebView(getRemoteConfig().getString(DEFAULT_LANDING_PAGE)));
            }
        });
    }

    private void resetWebView(String finalURL) {
        // The loader is hidden even when the URL repeats and the method returns early.
        Utils.hideMitavioLoader();
        if(finalURL.equals(previousURL))
            return;
        previousURL = finalURL;
        dismissOverlay();
        // A new WebView is made each time, and it only replaces the visible one in onPageFinished,
        // so the previous page stays on screen while the new one loads.
        webView = new WebView(activity);
        WebView.setWebContentsDebuggingEnabled(false);
        webView.setLayoutParams(new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT));
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.getSettings().setDomStorageEnabled(true);
        Utils.setWebView(webView);
        webView.setWebViewClient(new WebViewClient() {
            public void onPageFinished(WebView view, String url) {
                LinearLayout viewGroup = activity.findViewById(R.id.landing_activity_layout);
                // The URL is saved only after its page finishes, so the next preloadWebView starts
                // from the last page that actually loaded.
                storage.setLandingPageUrl(finalURL);
                Utils.runOnUi(new Handler() {
                    @Override
                    public void action() {
                        viewGroup.removeAllViews();
                        // Detaching the view from any earlier parent first keeps addView from
                        // throwing, since a view that already has a parent cannot be added again.
                        if(webView.getParent() !=null && webView.getParent() instanceof ViewGroup)
                            ((ViewGroup) webView.getParent()).removeView(webView);
                        viewGroup.addView(webView, 0);
                    }
                });
                webView.loadUrl(webviewJSfunction);
                Utils.hideMitavioLoader(700);
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                // HTTP errors and network errors both go to handleHttpError, which ignores
                // everything except the main frame.
                handleHttpError(view, request, errorResponse, null);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                handleHttpError(view, request, null, error);
            }
        });
        setupWebview(webView, finalURL);
    }

    private void handleNoInternet() {
        dismissOverlay();
        // The dialog is cancelable, and cancelling it ends the whole process through
        // System.exit(0); the last fetch time is shown as a code for support.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity).setCancelable(true);
        builder.setMessage("Configuration not fetched properly, please check internet connection and your " +
                "system time. If you are having internet and still seeing this message," +
                " please drop an email to bugs@vpnapp.example" + "\n" + " code: " + getRemoteConfig().getInfo().getFetchTimeMillis());
        AlertDialog dialog = builder.create();
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                System.exit(0);
            }
        });
        // The dialog is shown only while the activity is at least RESUMED; otherwise only the
        // crash report below is recorded.
        if (activity.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED))
            dialog.show();
        FirebaseCrashlytics.getInstance().recordException(new IllegalAccessError("Firebase is unavailable in the first load"));
    }

    private void dismissOverlay() {
        Utils.disposeDialog(dialog);
    }

    @Override
    public void onValidityFound(Validity result) {
        Log.i("Land_controler", "onValidityFound");
        // A null result only logs, leaving the stored auth mode and expiry as they were.
        if (result != null) {
            storage.setAuthMode(result.getAuthMode());
            storage.setLicenseExpiryTime(result.getExpiryInMillis());
            gotoMainActivity();
        } else Log.i("Land_controler", "onValidityFound Error");
    }

    @Override
    public void onValidityExpiryFound() {
    }

    @Override
    public void onExceptionHappened(String message, boolean showRetryButton) {
        Snackbar snackbar = Snackbar.make(activity.findViewById(R.id.landing_activity_layout), message,
                Snackbar.LENGTH_LONG);
        if (showRetryButton) {
            // Retry runs the same validity check that setupView starts.
            snackbar.setAction("RETRY", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    billingService.checkValidity(GIABService.IN_APP_ACTION.ANY);
                }
            });
        }
        snackbar.setActionTextColor(Color.RED).show();
    }

    @Override
    public void onAdCompletion(boolean success, PlacementDisplayStatus placementDisplayStatus) {
        Log.i("AdLoading", "success : " + success + " placementDisplayStatus : " + placementDisplayStatus.name());
        // Reads the stored licence after the ad. Without one, the status page is told success
        // unless the ad failed because the user cancelled, so any other failure status still
        // counts as success.
        boolean existingValidity = new Authenticator(Storage.getInstance(), activity).checkExistingValidity();
        if (existingValidity) {
            Intent mainActivity = new Intent(activity, ExecutorActivity.class);
            mainActivity.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            activity.startActivity(mainActivity);
        } else
        showRewardStatusPage(success || placementDisplayStatus!= PlacementDisplayStatus.USER_CANCELLED);
    }

    private void showRewardStatusPage(boolean success) {
        Intent rewardStatusPage = new Intent(activity, RewardStatusPage.class);
        rewardStatusPage.putExtra("status", success);
        // The answer comes back through onActivityResult under REQ_CODE_REWARD_STATUS.
        activity.startActivityForResult(rewardStatusPage, REQ_CODE_REWARD_STATUS);
    }

    public void onActivityResume(LandingActivity activity) {
        // Premium users skip the resume ad and go straight to the main screen.
        if (authenticator.isPremiumUser()) {
            gotoMainActivity();
            return;
        }
        showResumeAd();
    }

    private void showResumeAd()
    {
        // No resume ad before a successful Remote Config fetch, while ads are inactive, or when
        // the last full-screen placement was the reward one, compared without case.
        if(!isAppInitialized)
            return;
        if (!SplPlacementManager.getInstance().isAdActive())
            return;
        if(DisplayManager.getInstance().getLastShownFullScreenPlacement()!=null && DisplayManager.getInstance().getLastShownFullScreenPlacement().getPlacementName().equalsIgnoreCase("REWARD"))
        {
            Log.i("ad","last shown is reward");
            return;
        }
        SplAdManager.showResumeAd();
    }

    public void onActivityPause(Activity activity) {
        // The overlay is closed on pause so the dialog does not outlive the visible activity.
        dismissOverlay();
    }

    //dispose initiated request
    public void finish() {
        // Closes the overlay, drops its reference and releases the billing service; both steps are
        // skipped only where a null is found.
        dismissOverlay();
        dialog = null;
        if (billingService != null)
            billingService.clearObject();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data, Activity activity) {
        // A reward status result with true opens the main screen; false keeps the landing page.
        // Other results, or one with no data, fall through to the purchase-result logging below.
        if (requestCode == REQ_CODE_REWARD_STATUS && data != null) {
            boolean success = data.getBooleanExtra("status", false);
            if (success)
                gotoMainActivity();
            return;
        }
        Utils.hideMitavioLoader();
        Log.i("PurchaseResultInfo", "Reached onActivityResult");
        if (data == null)
            Log.e("PurchaseResultInfo", "Error no Intent data");
    }

    private void setValidity(int expiry, int authMode) {
        long expiryInMillis = expiry;
        Validity validity = new Validity(expiryInMillis, authMode);
        validity.setExpiryInMillis(expiryInMillis);
        storage.setAuthMode(validity.getAuthMode());
        storage.setLicenseExpiryTime(validity.getExpiryInMillis());
    }
}
