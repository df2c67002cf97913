package de.blinkt.openvpn.activities;

import android.app.Activity;
import android.os.Bundle;

import de.blinkt.openvpn.Configuration;
import de.blinkt.openvpn.R;
import de.blinkt.openvpn.Storage;
import de.blinkt.openvpn.inAppPurchase.GIABService;

/**
 * The promotional on-boarding screen: it tells a promotional user of the free access and offers
 * the promotional plan (remote config ryn_promotional_sub_sku, else the first plan) through Play
 * billing. Its showing time paces the next showing (ryn_on_board_ui_timeout_in_minutes).
 */
public class OnBoardUIActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_on_board_ui);
        Storage.getInstance().setOnBoardUiShownTime(System.currentTimeMillis());
        GIABService billing = new GIABService(this, null);
        findViewById(R.id.btn_on_board_subscribe).setOnClickListener(v -> {
            String sku = Configuration.getRemoteConfig().getString(Configuration.RECOMMENDED_SKU_PROMOTIONAL);
            if (sku == null || sku.isEmpty()) billing.showSubscriptionPurchaseScreen();
            else billing.subscribe(sku);
        });
        findViewById(R.id.btn_on_board_continue).setOnClickListener(v -> finish());
    }
}
