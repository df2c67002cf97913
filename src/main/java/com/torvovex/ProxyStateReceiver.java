/*
 * Logs the "status" extra of each broadcast it receives as a warning under the library tag; it
 * keeps no state.
 */
package com.torvovex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class ProxyStateReceiver extends BroadcastReceiver {
    public ProxyStateReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle bundle = intent.getExtras();
        String status = bundle.getString("status");
        Log.w(TorvoVex.TAG,"receiving broadcast - proxy state "+status);
    }

}
