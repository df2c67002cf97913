/*
 * Builds a dialog from ServerConfig's full server list: the constructor gathers the locations of
 * the asked group, fills a ListView whose rows show a flag drawable and the country's display
 * name, and on a tap stores the location id as selected, logs the pick and calls the listener.
 * With no server list the dialog shows an empty list.
 */
package com.mitavio.servers;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.mitavio.analytics.UserInteractions;
import com.mitavio.helper.ServerChangeListener;
import com.mitavio.helper.Utils;

import de.blinkt.openvpn.R;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Lists the server locations of one group (all groups for "all"), each with its flag; a pick
 * becomes the selected server and the listener is told its country code.
 */
public class ChooseServerDialog extends Dialog {

    public ChooseServerDialog(Activity activity, String serverType, ServerChangeListener listener) {
        super(activity);
        setOwnerActivity(activity);
        ServerConfig serverConfig = ServerConfig.getInstance();
        ServerList serverList = serverConfig.getFullServerList();
        ArrayList<ServerLocationSet> locations = new ArrayList<>();
        if (serverList != null) {
            // A name that matches no group, such as the debug one, leaves the list empty; the all
            // name takes the general, gaming and streaming groups in that order.
            boolean all = serverType.equals(ServerType.ALL.getServerGroupName());
            if (all || serverType.equals(ServerType.GENERAL.getServerGroupName())) locations.addAll(serverList.getGeneralServers());
            if (all || serverType.equals(ServerType.GAMING.getServerGroupName())) locations.addAll(serverList.getGamingServers());
            if (all || serverType.equals(ServerType.STREAMING.getServerGroupName())) locations.addAll(serverList.getStreamingServers());
        }
        setContentView(R.layout.lyt_choose_server_dialog);
        ((TextView) findViewById(R.id.tv_server_group)).setText(serverType.toUpperCase(Locale.ROOT));
        ListView list = findViewById(R.id.lv_servers);
        list.setAdapter(new ArrayAdapter<ServerLocationSet>(activity, R.layout.lyt_item_server, locations) {
            @Override
            public View getView(int position, View row, ViewGroup parent) {
                // The ListView passes back rows it recycles; only when there is none is a fresh
                // row inflated.
                if (row == null) row = getLayoutInflater().inflate(R.layout.lyt_item_server, parent, false);
                String countryCode = getItem(position).getCountryCode();
                // Flag drawables are named flag_ plus the lowercase code, e.g. US gives flag_us;
                // when getResId answers -1 the automatic flag is shown instead.
                int flag = Utils.getResId("flag_" + countryCode.toLowerCase(Locale.ROOT), R.drawable.class);
                ((ImageView) row.findViewById(R.id.img_server_flag)).setImageResource(flag == -1 ? R.drawable.flag_automatic : flag);
                ((TextView) row.findViewById(R.id.tv_server_name)).setText(new Locale("", countryCode).getDisplayCountry());
                return row;
            }
        });
        // The position indexes the same locations list the adapter was given, so it names the row
        // that was tapped.
        list.setOnItemClickListener((parent, view, position, id) -> {
            ServerLocationSet location = locations.get(position);
            serverConfig.setSelectedServerID(location.getId());
            UserInteractions.getInstance().logsServerSelection(location);
            listener.onServerChange(location.getCountryCode());
        });
    }
}
