// Stand-in for the ics-openvpn engine's LogWindow activity (not served): the log viewer that the
// main screen's log button opens.
package de.blinkt.openvpn.activities;

import android.app.Activity;

public class LogWindow extends Activity {
}
