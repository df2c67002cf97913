/*
 * Exposes methods that JavaScript in a WebView can call, so the landing page can start a
 * subscription, share a link, open support, open key activation, list subscription offers and ask
 * for free use through an ad. showRewardAd ignores repeat taps using a shared static timestamp. On
 * the UI thread it then either opens ExecutorActivity when the existing authorization is still
 * valid, or waits for ads to be ready and shows a rewarded or interstitial placement chosen by
 * remote config. The ad callback clears the timestamp, then either warns about a cancelled ad or
 * forwards the result to the handler given to the constructor. populateSubscription sends each
 * active offer back to the page by loading javascript: URLs.
 */
package com.mitavio.landing;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.lanbeto.ads.display.AdCompletion;
import com.lanbeto.ads.display.DisplayManager;
import com.lanbeto.ads.error.PlacementDisplayStatus;
import com.android.billingclient.api.ProductDetails;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.mitavio.ads.SplPlacementManager;
import com.mitavio.analytics.FireBaseEventLogger;
import com.mitavio.analytics.UserInteractions;
import com.mitavio.authmonitor.Authenticator;
import com.mitavio.helper.Handler;
import com.mitavio.helper.ShareOnWAP;
import com.mitavio.helper.Utils;
import com.mitavio.subscription.SubscriptionManager;

import de.blinkt.openvpn.Configuration;
import de.blinkt.openvpn.Storage;
import de.blinkt.openvpn.activities.ExecutorActivity;
import de.blinkt.openvpn.activities.LoginActivity;
import de.blinkt.openvpn.inAppPurchase.GIABService;

import java.util.concurrent.atomic.AtomicLong;

public class JSInterface {
    /**
     * Time in milliseconds when a free-use ad request started, or 0 when none is pending; static,
     * so every instance shares one throttle.
     */
    private static AtomicLong adLoadOnProgress = new AtomicLong(0);
    private GIABService billingService;
    private Activity activity;
    private AdCompletion adCompletionHandler;
    private Storage storage;

    public JSInterface(GIABService billingService,
                       Activity activity,
                       AdCompletion adCompletionHandler,
                       Storage storage) {
        this.billingService = billingService;
        this.activity = activity;
        this.adCompletionHandler = adCompletionHandler;
        this.storage = storage;
    }

    @android.webkit.JavascriptInterface
    public void subscribe(String which) {
        UserInteractions.getInstance().logSubscription(which);
        billingService.subscribe(which);
    }

    @android.webkit.JavascriptInterface
    public void shareIOSDetails() {
        UserInteractions.getInstance().logShareSplIos("launch_screen");
        Utils.shareText(activity, "https://apps.apple.com/us/app/spl-vpn/id6451097664", "SPL VPN");
    }

    @android.webkit.JavascriptInterface
    public void showRewardAd() {
        FireBaseEventLogger.getInstance(activity).logFreeAccessClick();
        //prevent calling ad if not completed
        if ((System.currentTimeMillis() - JSInterface.adLoadOnProgress.get()) < 2000)
            return;

        // Example: a tap at t=1000 stores 1000; a tap at t=2500 sees 1500 < 2000 and returns,
        // while one at t=3100 passes. A stored 0 makes the difference the current time, so the
        // check always passes.
        JSInterface.adLoadOnProgress.set(System.currentTimeMillis());
        UserInteractions.getInstance().log("useForFree");

        // The authorization check, activity start and ad display are handed to Utils.runOnUi,
        // because bridge methods are not called on the UI thread.
        Utils.runOnUi(new Handler() {
            @Override
            public void action() {
                if (authenticator().checkExistingValidity()) {
                    // With valid authorization no ad is needed, so the throttle is cleared at once
                    // and ExecutorActivity is brought to the front if it already exists.
                    JSInterface.adLoadOnProgress.set(0);
                    Intent intent = new Intent(activity, ExecutorActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    activity.startActivity(intent);
                } else if (SplPlacementManager.getInstance().isAdActive()) {
                    SplPlacementManager.getInstance().onAdReady(() -> {
                        FireBaseEventLogger.getInstance(activity).logAdDisplayed("ad_use_for_free_type");
                        // Any value other than REWARDED, compared ignoring case, selects the
                        // interstitial placement.
                        if (Configuration.getRemoteConfig().getString("ad_use_for_free_type").equalsIgnoreCase("REWARDED")) {
                            DisplayManager.getInstance().showAd(SplPlacementManager.getInstance()
                                    .getRewardPlacement("USEFORFREE_REWARDED", "WELCOME_AD_GROUP", getAdCompletionHandler(), 5L));
                        } else {
                            DisplayManager.getInstance().showAd(SplPlacementManager.getInstance()
                                    .getInterstitialPlacement("USEFORFREE_INTERSTITIAL", "WELCOME_AD_GROUP", getAdCompletionHandler(), 0L, false, 0L));
                        }
                    });
                }
            }
        });
    }

    /**
     * A new callback is built for each placement. It clears the throttle first so another request
     * can follow. Only an unfinished ad with status USER_CANCELLED shows the dialog and is not
     * forwarded; every other outcome logs the exit and passes both values on.
     */
    private AdCompletion getAdCompletionHandler() {
        return (adWatchComplete, placementDisplayStatus) -> {
            JSInterface.adLoadOnProgress.set(0);
            if (adWatchComplete == false && placementDisplayStatus == PlacementDisplayStatus.USER_CANCELLED) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setMessage("Please complete the Ad to use this application for free. ");
                builder.setTitle("Opps !");
                // The only button closes the dialog; the user must tap the page again to retry.
                builder.setNegativeButton("Okey", ((dialog, which) -> {
                    dialog.cancel();
                }));

                AlertDialog dialog = builder.create();
                dialog.show();
            } else {
                FireBaseEventLogger.getInstance(activity).logAdExit(true);
                adCompletionHandler.onAdCompletion(adWatchComplete, placementDisplayStatus);

            }
        };
    }

    @android.webkit.JavascriptInterface
    public void support() {
        UserInteractions.getInstance().log("help");
        ShareOnWAP.getInstance().contactWhatsApp();
    }

    @android.webkit.JavascriptInterface
    public void subscribeWithKey() {
        UserInteractions.getInstance().log("activateWithKey");
        Intent intent = new Intent(activity, LoginActivity.class);
        // Request code 100 marks this result, which LandingActivity hands to its controller in
        // onActivityResult.
        activity.startActivityForResult(intent, 100);
    }


    @android.webkit.JavascriptInterface
    public void populateSubscription() {
        SubscriptionManager subscriptionManager = SubscriptionManager.INSTANCE;

        // The callback returns null because its interface expects a return value.
        subscriptionManager.querySubscription((has, data) -> {

            // Nothing is sent when there is no subscription, the controller's WebView is null, or
            // the data is empty. runScript itself uses the WebView from Utils, not this field.
            if (has && LandingPageController.webView != null && !data.isEmpty()) {
                for (ProductDetails.SubscriptionOfferDetails offerDetails : SubscriptionManager.INSTANCE.getActiveSubscriptionList(data)) {
                    // Builds three quoted arguments. Example: name Monthly, price 2.99 and token
                    // abc give 'Monthly','2.99','abc', so the page runs addSubscription with three
                    // strings.
                    String functionCall = new StringBuilder()
                            .append("'").append(subscriptionManager.getPlanName(offerDetails)).append("',")
                            .append("'").append(subscriptionManager.getPlanPricing(offerDetails)).append("',")
                            .append("'").append(offerDetails.getOfferToken()).append("'")
                            .toString();
                    runScript("javascript:addSubscription(" + functionCall + ")");
                }
            }
            return null;
        });
    }

    @android.webkit.JavascriptInterface
    public void turnOnDebugMode(String hexMsg) {
        Log.d("debug", "debug mode enabled");
        // Stores the string passed by the page as the storage secret key; the log line is the only
        // other effect.
        storage.setSecretKey(hexMsg);
    }

    @android.webkit.JavascriptInterface
    public void initiateSubscription(String offerToken) {
        // Looks up the product for a token the page got from addSubscription. When none matches,
        // no purchase starts and a non-fatal exception is recorded instead.
        ProductDetails details = SubscriptionManager.INSTANCE.getProductDetailForOfferToken(offerToken);
        if (details != null) {
            SubscriptionManager.INSTANCE.initiatePurchase(activity, details, offerToken);
        } else {
            FirebaseCrashlytics.getInstance().recordException(new RuntimeException("empty last product details"));
        }
    }

    /**
     * Returns a new Authenticator over the shared Storage on each call. In debug mode it also
     * shows a toast every time.
     */
    private Authenticator authenticator() {
        if (Utils.isDebugMode()) {
            Toast.makeText(activity, "Debug mode enabled ...", Toast.LENGTH_SHORT).show();
        }
        return new Authenticator(Storage.getInstance(), activity);
    }


    /**
     * Does nothing if Utils has no WebView. loadUrl is posted to the UI thread because a WebView
     * must be used on the thread that created it.
     */
    private void runScript(String script) {
        WebView webView = Utils.getWebView();
        if (webView != null) {

            Utils.runOnUi(() -> {
                webView.loadUrl(script);
            });

        }
    }


    @android.webkit.JavascriptInterface
    public boolean isActivateWithNewKeyEnabled() {
        // Reads the remote-config flag on every call, so the page sees the most recently fetched
        // value.
        return Configuration.getRemoteConfig().getBoolean("key_sub_vpn");
    }
}
