/*
 * Wraps the Play Billing client for one subscription product. create builds the shared client and
 * stores the context, and every later operation first passes through connectToGoogle, which reuses
 * a ready connection, polls while one is connecting, or starts a new one. querySubscription
 * fetches product details and caches them in lastProductDetails, which
 * getProductDetailForOfferToken searches later. initiatePurchase opens the billing flow, and its
 * outcome arrives in purchasesUpdatedListener, which sets the auth mode and opens
 * ExecutorActivity. create must run first, since connectToGoogle dereferences billingClient with
 * !!.
 */
package com.mitavio.subscription

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.util.Log
import android.widget.Toast

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams

import de.blinkt.openvpn.Storage
import de.blinkt.openvpn.activities.ExecutorActivity

import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

object SubscriptionManager {
    /**
     * Set only by querySubscription, and null until its first answer arrives.
     */
    var lastProductDetails: List<ProductDetails>? = null
    var billingClient: BillingClient? = null
    private var context: Context? = null

    /**
     * Receives the outcome of flows started by launchBillingFlow; an OK result with at least one
     * PURCHASED entry sets the auth mode and starts ExecutorActivity, while pending-only or empty
     * lists fall to the log branches.
     */
    private val purchasesUpdatedListener: PurchasesUpdatedListener =
        PurchasesUpdatedListener { billingResult, purchases ->
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                && purchases != null && purchases.size > 0
            ) {
                if (getValidPurchase(purchases) != null) {
                    Storage.getInstance().setAuthMode(333)
                    val intent = Intent(context, ExecutorActivity::class.java)
                    // NEW_TASK is required because the stored context may be a non-Activity
                    // context.
                    intent.flags =
                        Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                    context?.startActivity(intent)
                } else {
                    Log.d("karak", "No purchase found ")
                }
            } else {
                Log.d("karak", "Failed to load billing " + billingResult.getResponseCode())
            }
        }

    /**
     * Returns the first purchase in PURCHASED state, skipping PENDING ones; gives null for an
     * empty list or when none is purchased.
     */
    fun getValidPurchase(purchases: List<Purchase>): Purchase? {
        for (purchase in purchases) {
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                return purchase
            }
        }
        return null
    }

    fun create(context: Context) {
        billingClient = BillingClient.newBuilder(context)
            .setListener(purchasesUpdatedListener)
            .enablePendingPurchases()
            .build()
        this.context = context
        // Warms up the connection at creation; the result is ignored.
        connectToGoogle { }
    }

    fun initiatePurchase(
        activity: Activity,
        productDetails: ProductDetails,
        offerToken: String
    ) {
        // Only a successful connection leads to the billing flow; on failure the caller gets no
        // feedback.
        connectToGoogle { success ->
            if (success) {
                val productDetailsParamsList =
                    listOf(
                        BillingFlowParams.ProductDetailsParams.newBuilder()
                            .setProductDetails(productDetails)
                            .setOfferToken(offerToken)
                            .build()
                    )

                val billingFlowParams =
                    BillingFlowParams.newBuilder()
                        .setProductDetailsParamsList(productDetailsParamsList)
                        .build()
                val billingResult = billingClient!!.launchBillingFlow(activity, billingFlowParams)
                // A non-OK code means the purchase screen did not open; the toast is posted to the
                // UI thread because this callback can run on an IO coroutine after the retry in
                // connectToGoogle.
                if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
                    activity.runOnUiThread {
                        Toast.makeText(
                            activity,
                            "Failed to load billing " + billingResult.responseCode, Toast.LENGTH_LONG
                        ).show()
                    }
                }
            }
        }
    }


    /**
     * hasValidity is invoked only when the purchase query returns OK; the connection flag is not
     * checked before querying.
     */
    fun checkPlayStoreSubscription(hasValidity: (Boolean) -> Unit) {
        val queryPurchaseParams = QueryPurchasesParams.newBuilder()
            .setProductType(BillingClient.ProductType.SUBS).build()
        connectToGoogle { success ->
            billingClient!!.queryPurchasesAsync(queryPurchaseParams) { billingResult, purchases ->
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    if (getValidPurchase(purchases) != null) {
                        hasValidity.invoke(true)
                    } else {
                        hasValidity.invoke(false)
                    }
                }
            }
        }
    }

    fun productList(): List<QueryProductDetailsParams.Product> {
        return listOf(
            QueryProductDetailsParams.Product.newBuilder()
                .setProductId("vpn_premium")
                .setProductType(BillingClient.ProductType.SUBS)
                .build()
        )
    }

    /**
     * billingPeriod is an ISO-8601 duration such as "P1M"; only the first pricing phase is read,
     * so an offer that starts with a "P1W" trial phase is named "Weekly". An unmatched period
     * yields "".
     */
    fun getPlanName(offerPlan: ProductDetails.SubscriptionOfferDetails): String {
        val billingPeriod = offerPlan.pricingPhases.pricingPhaseList[0].billingPeriod
        if (billingPeriod.uppercase(Locale.getDefault())
                .contains("1Y")
        ) return "Annually"
        else if (billingPeriod.uppercase(Locale.getDefault())
                .contains("1M")
        ) return "Monthly"
        else if (billingPeriod.uppercase(Locale.getDefault())
                .contains("3M")
        ) return "Quarterly"
        else if (billingPeriod.uppercase(Locale.getDefault())
                .contains("6M")
        ) return "6 Months"
        else if (billingPeriod.uppercase(Locale.getDefault())
                .contains("1W")
        ) return "Weekly"
        return ""
    }

    private fun getRecurringPeriod(pricingPhase: ProductDetails.PricingPhase): String {
        return "/" + getRecurringPeriodName(pricingPhase)
    }

    /**
     * Example: one phase "$4.99" with "P1M" gives "$4.99/Month"; phases "$0.99" P1M then "$4.99"
     * P1M give "First Month $0.99/Month. thereafter $4.99/Month". Phases after the second are
     * ignored, and an empty list gives "".
     */
    fun getPlanPricing(offerPlan: ProductDetails.SubscriptionOfferDetails): String {
        val pricingPhaseList = offerPlan.pricingPhases.pricingPhaseList
        if(pricingPhaseList.size == 1) return pricingPhaseList[0].formattedPrice + getRecurringPeriod(
            pricingPhaseList[0]
        )
        else if(pricingPhaseList.size > 1) return ("First " + getRecurringPeriodName(pricingPhaseList[0])
                + " " + pricingPhaseList[0].formattedPrice + getRecurringPeriod(pricingPhaseList[0])
                + ". thereafter " + pricingPhaseList[1].formattedPrice + getRecurringPeriod(
            pricingPhaseList[1]
        ))
        return ""
    }

    /**
     * An unmatched period returns "", so getRecurringPeriod then yields just "/".
     */
    private fun getRecurringPeriodName(pricingPhase: ProductDetails.PricingPhase): String {
        val billingPeriod = pricingPhase.billingPeriod
        if(billingPeriod.uppercase(Locale.getDefault()).contains("P1Y")) return "Year"
        else if(billingPeriod.uppercase(Locale.getDefault()).contains("P1M")) return "Month"
        else if(billingPeriod.uppercase(Locale.getDefault()).contains("P3M")) return "3 Months"
        else if(billingPeriod.uppercase(Locale.getDefault()).contains("P6M")) return "6 Months"
        else if(billingPeriod.uppercase(Locale.getDefault()).contains("P1W")) return "Week"
        return ""
    }

    /**
     * Looks only at the first product and keeps the offers tagged "active"; it is empty when there
     * are no products or no offers.
     */
    fun getActiveSubscriptionList(productDetails: List<ProductDetails>): List<ProductDetails.SubscriptionOfferDetails> {
        if (productDetails.size > 0 && (productDetails[0].subscriptionOfferDetails != null)) {
            return productDetails[0].subscriptionOfferDetails!!.filter { it.offerTags.contains("active") }
        }
        return listOf()
    }

    /**
     * Scans every offer of every cached product; returns null before any query has completed or
     * when no offer matches the token.
     */
    fun getProductDetailForOfferToken(token: String): ProductDetails? {
        if(lastProductDetails == null) return null
        for (productDetails in lastProductDetails!!) {
            if(productDetails.subscriptionOfferDetails != null) {
                productDetails.subscriptionOfferDetails!!.forEach {
                    if(it.offerToken == token) return productDetails
                }
            }
        }
        return null
    }

    fun querySubscription(handle: (Boolean, List<ProductDetails>) -> Unit) {
        val query =
            QueryProductDetailsParams.newBuilder().setProductList(productList()).build()
        connectToGoogle { connectionSuccess ->
            if(!connectionSuccess) {
                handle(false, listOf())
            } else {
                // The BillingResult is discarded, so handle receives true with whatever list
                // arrives, even after a failed query.
                billingClient?.queryProductDetailsAsync(query) { _, productDetailsList ->
                    kotlinx.coroutines.runBlocking(Dispatchers.Main) {
                        lastProductDetails = productDetailsList
                        handle(true, productDetailsList)
                    }
                }
            }
        }
    }

    fun connectToGoogle(onComplete: (Boolean) -> Unit) {
        Log.d("secure", "billing client status " + billingClient?.isReady)
        // A ready client answers immediately, on the caller's thread.
        if(billingClient!!.isReady) onComplete(true)
        else if(billingClient?.connectionState == BillingClient.ConnectionState.CONNECTING) {
            // Still connecting: try again after a short delay
            GlobalScope.launch(Dispatchers.IO) {
                // While CONNECTING, the check is retried every 1000 ms on an IO coroutine, so
                // onComplete can then run on a background thread.
                delay(1000)
                connectToGoogle { onComplete(it) }
            }
        } else {
            billingClient?.startConnection(object : BillingClientStateListener {
                // Does nothing on disconnect; a later connectToGoogle call finds the client not
                // ready and starts a new connection.
                override fun onBillingServiceDisconnected() {

                }

                override fun onBillingSetupFinished(billingResult: BillingResult) {
                    Log.d("secure", "billing client connected "  + billingClient?.connectionState)
                    // A DEVELOPER_ERROR setup result never calls onComplete, so that caller gets
                    // no answer; every other code reports true only for OK.
                    if(billingResult.responseCode != BillingClient.BillingResponseCode.DEVELOPER_ERROR) {
                        onComplete.invoke(billingResult.responseCode == BillingClient.BillingResponseCode.OK)
                    }
                }
            })
        }
    }
}
