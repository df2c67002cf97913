// Stand-in for the ics-openvpn engine's LogWindow activity (not served): the log viewer that the
// main screen's log button opens, listing the engine's log (VpnStatus).
package de.blinkt.openvpn.activities;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import de.blinkt.openvpn.core.VpnStatus;

public class LogWindow extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, VpnStatus.getLog()));
        setContentView(list);
    }
}
