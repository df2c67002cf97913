/*
 * Builds the server-type picker inside a ServerSelectionWidget and keeps it in step with
 * ServerConfig. enable inflates one of two layouts, using the debug one when Utils.isDebugMode is
 * true. It wires three server-type cards and a selected-country card to onClick, then draws the
 * current selection. Each click logs the group and opens a ChooseServerDialog for it, which
 * reports back through onServerChange; that closes the dialog, redraws, and relaunches an active
 * VPN through LaunchVPN. Redrawing either rebuilds ServerConfig from Firebase Remote Config and
 * draws in the fetch callback, or draws at once. All view fields stay null until enable has run.
 */
package com.mitavio.servers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.RemoteConfig;
import com.mitavio.analytics.UserInteractions;
import com.mitavio.helper.ServerChangeListener;
import com.mitavio.helper.Utils;
import com.mitavio.vpn.client.VPNClientLauncher;
import com.mitavio.widget.ServerSelectionWidget;

import de.blinkt.openvpn.Configuration;
import de.blinkt.openvpn.LaunchVPN;
import de.blinkt.openvpn.R;
import de.blinkt.openvpn.Storage;
import de.blinkt.openvpn.core.VpnStatus;

import java.util.Locale;

/**
 * Acts as the click listener for all four cards and as the ServerChangeListener handed to every
 * ChooseServerDialog it opens.
 */
public class ServerSelectionManager implements View.OnClickListener, ServerChangeListener {

    Activity mActivity;
    ServerSelectionWidget serverSelectionWidget;
    CardView cvDefaultServerType, cvGameServerType, cvStreamingServerType, cvSelectedCountry;
    ImageView imgDefaultServerType, imgGameServerType, imgStreamingServerType, imgSelectedCountry;
    TextView tvDefaultServerType, tvGamingServerType, tvStreamingServerType, tvSelectedCountry;
    Storage storage;
    ServerConfig serverConfig;
    ChooseServerDialog chooseServerDialog;
    public static final String COUNTRY_CODE_AUTOMATIC = "AUTOMATIC";

    /**
     * Only stores references and the two singletons; no views exist until enable is called.
     */
    public ServerSelectionManager(Activity activity, ServerSelectionWidget serverSelectionWidget) {
        mActivity = activity;
        this.serverSelectionWidget = serverSelectionWidget;
        storage = Storage.getInstance();
        serverConfig = ServerConfig.getInstance();
    }

    public void enable() {
        LayoutInflater layoutInflater = (LayoutInflater)
                mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Both layouts must define every id looked up below, since the same findViewById calls run
        // for either.
        int layout = R.layout.lyt_item_server_type_list;
        if(Utils.isDebugMode()){
            layout = R.layout.lyt_item_debug_server_type_list;
        }
        // Inflated without a parent because the widget's addView attaches it further down.
        View serverTypeListItems = layoutInflater.inflate(layout, null);

        cvDefaultServerType = serverTypeListItems.findViewById(R.id.cv_serv_type_default_container);
        cvGameServerType = serverTypeListItems.findViewById(R.id.cv_serv_type_game_container);
        cvStreamingServerType = serverTypeListItems.findViewById(R.id.cv_serv_type_streaming_container);

        imgDefaultServerType = serverTypeListItems.findViewById(R.id.img_server_type_default);
        imgGameServerType = serverTypeListItems.findViewById(R.id.img_server_type_game);
        imgStreamingServerType = serverTypeListItems.findViewById(R.id.img_server_type_streaming);

        tvDefaultServerType = serverTypeListItems.findViewById(R.id.tv_server_type_default_name);
        tvGamingServerType = serverTypeListItems.findViewById(R.id.tv_server_type_game_name);
        tvStreamingServerType = serverTypeListItems.findViewById(R.id.tv_server_type_streaming_name);

        cvDefaultServerType.setOnClickListener(this);
        cvGameServerType.setOnClickListener(this);
        cvStreamingServerType.setOnClickListener(this);

        cvSelectedCountry = serverTypeListItems.findViewById(R.id.cv_server_selected);
        tvSelectedCountry = serverTypeListItems.findViewById(R.id.tv_selected_country);
        imgSelectedCountry = serverTypeListItems.findViewById(R.id.img_selected_country);

        cvSelectedCountry.setOnClickListener(this);

        serverSelectionWidget.addView(serverTypeListItems);

        // Passing false lets updateUI pick the default server when no VPN is running.
        updateUI(false);

    }

    public void disable() {
    }

    @Override
    public void onClick(View v) {
        // Ids without a case fall through and do nothing; the selected-country card opens the ALL
        // group rather than a single type.
        switch (v.getId()) {
            case R.id.cv_serv_type_default_container:
                UserInteractions.getInstance().logsServerGroupSelection("GENERAL");
                showServerList(ServerType.GENERAL.getServerGroupName());
                break;
            case R.id.cv_serv_type_game_container:
                UserInteractions.getInstance().logsServerGroupSelection("GAMING");
                showServerList(ServerType.GAMING.getServerGroupName());
                break;
            case R.id.cv_serv_type_streaming_container:
                UserInteractions.getInstance().logsServerGroupSelection("STREAMING");
                showServerList(ServerType.STREAMING.getServerGroupName());
                break;
            case R.id.cv_server_selected:
                UserInteractions.getInstance().logsServerGroupSelection("ALL");
                showServerList(ServerType.ALL.getServerGroupName());
                break;

        }
    }

    private void showServerList(String serverType) {
        // Kept in a field so onServerChange can dispose of it; each click replaces the reference
        // with a new dialog.
        chooseServerDialog = new ChooseServerDialog(mActivity, serverType, this);
        // Clears the window background so only the dialog's own layout is drawn.
        chooseServerDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        chooseServerDialog.show();
    }

    @Override
    public void onServerChange(String selectedCountryCode) {
        Utils.disposeDialog(chooseServerDialog);
        // true keeps the server the user just chose instead of letting updateUI reset it to the
        // default.
        updateUI(true);
        if (VpnStatus.isVPNActive()) {
            // the running profile is pointed at the new location before it is started again
            VPNClientLauncher.profileForSelectedServer(mActivity);
            Intent startLW = new Intent(mActivity, LaunchVPN.class);
            // The extra names the last connected profile's UUID, so LaunchVPN starts that same
            // profile.
            startLW.putExtra("de.blinkt.openvpn.shortcutProfileUUID", VpnStatus.getLastConnectedVPNProfile());
            startLW.setAction(Intent.ACTION_MAIN);
            mActivity.startActivity(startLW);
        }
    }

    /**
     * Has three outcomes. An invalid config is fetched and rebuilt. So is a config whose
     * isLatestServer returns true for the current kanda_mrugam_vaal_v3 value. Otherwise it draws
     * from the existing config. For example, with keepSelectedServer false and no active VPN,
     * selectDefaultServer runs before drawing, while an active VPN keeps its server.
     */
    private void updateUI(boolean keepSelectedServer) {

        if (!ServerConfig.isValid()) {
            fetchAndUpdateUI();
            return;
        }

        if (ServerConfig.getInstance().isLatestServer(Configuration.getRemoteConfig().getString("kanda_mrugam_vaal_v3"))) {
            fetchAndUpdateUI();
        } else {
            if (!VpnStatus.isVPNActive() && !keepSelectedServer) {
                serverConfig.selectDefaultServer();
            }
            updateSelectedServerUI();
        }

    }

    /**
     * Asynchronous: the UI is drawn only inside the callback, after buildConfig has consumed the
     * four remote strings in this order. The callback reads them from
     * Configuration.getRemoteConfig, not from the task.
     */
    private void fetchAndUpdateUI() {
        RemoteConfig.getInstance().fetchConfig(task -> {
            FirebaseRemoteConfig remoteConfig = Configuration.getRemoteConfig();
            ServerConfig.getInstance().buildConfig(
                    remoteConfig.getString("kanda_mrugam_kurippadi_v3"),
                    remoteConfig.getString("debug_servers"),
                    remoteConfig.getString("kanda_mrugam_vaal_v3"),
                    remoteConfig.getString("configForDisabledRegion"));
            updateSelectedServerUI();
        });
    }

    private void updateSelectedServerUI() {
        // After a failed build this returns early, so the cards keep whatever colours they had.
        if (!ServerConfig.isValid()) {
            return;
        }

        // The type is compared against three list names. At most one card ends up highlighted, and
        // a type matching none leaves all three unselected.
        String serverType = serverConfig.getServerType();

        setSelected(
                serverType.equals(ServerConfig.GENERAL_SERVER_LIST),
                cvDefaultServerType, tvDefaultServerType, imgDefaultServerType);
        setSelected(
                serverType.equals(ServerConfig.STREAMING_SERVER_LIST),
                cvStreamingServerType, tvStreamingServerType, imgStreamingServerType);
        setSelected(
                serverType.equals(ServerConfig.GAMING_SERVER_LIST),
                cvGameServerType, tvGamingServerType, imgGameServerType);

        ServerLocationSet selectedLocation = serverConfig.getSelectedServerLocationSet();

        // For example, country code "DE" gives "flag_de". When Utils.getResId returns -1 because
        // no such drawable exists, the flag_automatic image is shown.
        String flagName = "flag_" + selectedLocation.getCountryCode().toLowerCase(Locale.ROOT);
        int resourceIdentifier = Utils.getResId(flagName, R.drawable.class);
        if (resourceIdentifier == -1) {
            resourceIdentifier = Utils.getResId("flag_automatic", R.drawable.class);
        }
        imgSelectedCountry.setImageResource(resourceIdentifier);
        // An empty language with the country code yields a Locale whose getDisplayCountry names
        // the country in the device's default language, for example "Germany" for "DE" in English.
        Locale country = new Locale("", selectedLocation.getCountryCode());
        tvSelectedCountry.setText(country.getDisplayCountry());

    }

    /**
     * Selected cards get the primary colour as background with white text and icon tint;
     * unselected cards get the inverse. SRC_IN makes the icon take the tint colour.
     */
    private void setSelected(boolean selected, CardView cvServerType, TextView tvServerType, ImageView imgServerType) {
        if (selected) {
            cvServerType.setCardBackgroundColor(mActivity.getResources().getColor(R.color.light_ui_primary));
            tvServerType.setTextColor(mActivity.getResources().getColor(R.color.White));
            imgServerType.setColorFilter(ContextCompat.getColor(mActivity, R.color.White), PorterDuff.Mode.SRC_IN);
        } else {
            cvServerType.setCardBackgroundColor(mActivity.getResources().getColor(R.color.White));
            tvServerType.setTextColor(mActivity.getResources().getColor(R.color.light_ui_primary));
            imgServerType.setColorFilter(ContextCompat.getColor(mActivity, R.color.light_ui_primary), PorterDuff.Mode.SRC_IN);
        }
    }

}
