/*
 * A Gson-serializable snapshot of a billing SkuDetails, with each field mapped to the JSON key
 * named in its SerializedName. The constructor copies title, id, periods, prices, currency,
 * description and type from the SkuDetails, and originalData keeps the whole object serialized by
 * the Gson it is given.
 */
package de.blinkt.openvpn.inAppPurchase;

import com.android.billingclient.api.SkuDetails;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

public class SkuObj {

    @SerializedName("skufor")
    String skufor="GOOGLE";

    @SerializedName("title")
    String title;
    @SerializedName("productId")
    String productId;
    @SerializedName("subscriptionPeriod")
    String subscriptionPeriod;
    @SerializedName("freeTrialPeriod")
    String freeTrialPeriod;
    @SerializedName("price")
    String price;
    @SerializedName("currency")
    String currency;
    @SerializedName("originalLocalPrice")
    String originalLocalPrice;

    @SerializedName("productDesc")
    String productDesc;

    @SerializedName("introductoryPricePeriod")
    String introductoryPricePeriod;

    @SerializedName("introductoryPrice")
    String introductoryPrice;
    @SerializedName("skutype")
    String skutype;

    /**
     * priceType, subProductLevel and subSpecialPeriodCycles stay at 0, and the sub-group and
     * special-price strings stay null, because the constructor never sets them.
     */
    @SerializedName("priceType")
    int priceType;
    @SerializedName("subGroupId")
    String subGroupId;

    @SerializedName("subGroupTitle")
    String subGroupTitle;

    @SerializedName("subProductLevel")
    int subProductLevel;

    @SerializedName("subSpecialPrice")
    String subSpecialPrice;

    @SerializedName("subSpecialPeriod")
    String subSpecialPeriod;

    @SerializedName("subSpecialPeriodCycles")
    int subSpecialPeriodCycles;


    @SerializedName("originalData")
    String originalData;

    /**
     * The constructor is package-private, so only classes in this package can build an SkuObj.
     */
    SkuObj(SkuDetails skuDetails, Gson gson){
        this.title=skuDetails.getTitle();
        this.productId=skuDetails.getSku();
        this.subscriptionPeriod=skuDetails.getSubscriptionPeriod();
        this.freeTrialPeriod=skuDetails.getFreeTrialPeriod();
        this.price=skuDetails.getPrice();
        this.currency=skuDetails.getPriceCurrencyCode();
        this.originalLocalPrice=skuDetails.getOriginalPrice();
        this.productDesc=skuDetails.getDescription();
        this.introductoryPricePeriod=skuDetails.getIntroductoryPricePeriod();
        this.introductoryPrice=skuDetails.getIntroductoryPrice();
        this.skutype=skuDetails.getType();
        // gson.toJson serializes the SkuDetails object by reflection over its fields, independent
        // of the fields copied above.
        this.originalData=gson.toJson(skuDetails);
    }

}
