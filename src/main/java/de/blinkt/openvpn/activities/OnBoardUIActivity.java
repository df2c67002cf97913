package de.blinkt.openvpn.activities;

import android.app.Activity;
import android.os.Bundle;

import de.blinkt.openvpn.Storage;

/**
 * The promotional on-boarding screen.
 */
public class OnBoardUIActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Storage.getInstance().setOnBoardUiShownTime(System.currentTimeMillis());
    }
}
