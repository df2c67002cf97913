package com.mitavio.servers;

import android.app.Activity;
import android.app.Dialog;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.mitavio.helper.ServerChangeListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Lists the server locations of one group; a pick becomes the selected server.
 */
public class ChooseServerDialog extends Dialog {

    public ChooseServerDialog(Activity activity, String serverType, ServerChangeListener listener) {
        super(activity);
        setOwnerActivity(activity);
        ServerConfig serverConfig = ServerConfig.getInstance();
        ServerList serverList = serverConfig.getFullServerList();
        List<ServerLocationSet> locations = new ArrayList<>();
        if (serverList != null) {
            if (serverType.equals(ServerType.GAMING.getServerGroupName())) locations = serverList.getGamingServers();
            else if (serverType.equals(ServerType.STREAMING.getServerGroupName())) locations = serverList.getStreamingServers();
            else locations = serverList.getGeneralServers();
        }
        List<String> names = new ArrayList<>();
        for (ServerLocationSet location : locations) {
            names.add(new Locale("", location.getCountryCode()).getDisplayCountry());
        }
        ListView list = new ListView(activity);
        list.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, names));
        List<ServerLocationSet> choices = locations;
        list.setOnItemClickListener((parent, view, position, id) -> {
            serverConfig.setSelectedServerID(choices.get(position).getId());
            listener.onServerChange(choices.get(position).getCountryCode());
        });
        setTitle(serverType);
        setContentView(list);
    }
}
