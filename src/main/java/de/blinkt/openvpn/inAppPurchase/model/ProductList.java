/*
 * Gson target for the remote config plan list. The JSON key plans_available maps onto productList,
 * which stays null when the key is absent.
 */
package de.blinkt.openvpn.inAppPurchase.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class ProductList {
    @SerializedName("plans_available")
    private ArrayList<ProductItem> productList;

    public ArrayList<ProductItem> getProductList() {
        return productList;
    }
}
