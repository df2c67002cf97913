package com.wireguard.android.app.activity;

import static android.content.res.Configuration.UI_MODE_TYPE_NORMAL;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.lanbeto.ads.mediation.MediationManager;
import com.wireguard.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import de.blinkt.openvpn.FreshInstall;

/**
 * The ad layer as the app starts it: the Application boots the ad library, which takes its config
 * from the local config server; mediation starts with the first screen, and the main screen's
 * native placement shows the AdMob stand-in's ad. In a sandbox of its own (native graphics, as
 * the start's), so that the Application's boot is this test's.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AdLayerStartTest {

    @Test
    public void theMainScreenShowsANativeAdOfTheLocalConfig() throws Exception {
        FreshInstall.start(UI_MODE_TYPE_NORMAL);
        Robolectric.buildActivity(LaunchActivity.class).setup();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, FreshInstall.nextActivity(30)).setup().get();

        assertEquals("local-1", MediationManager.getInstance().getReportingContext());
        View ad = main.findViewById(R.id.native_ad_template_bottom);
        assertTrue(FreshInstall.runUntil(() -> ad.getVisibility() == View.VISIBLE, 10));
        assertEquals("Stand-in ad", ((TextView) ad.findViewById(com.koduvally.app23.R.id.primary)).getText().toString());
    }
}
