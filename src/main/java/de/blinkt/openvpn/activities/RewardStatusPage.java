package de.blinkt.openvpn.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import de.blinkt.openvpn.Configuration;
import de.blinkt.openvpn.R;
import de.blinkt.openvpn.Storage;

/**
 * Shown after the "use for free" ad. With extra status true it grants reward_validity minutes of
 * access (auth mode 444), as the TV launch screen does after its reward ad, and returns the status.
 */
public class RewardStatusPage extends Activity {
    private boolean status;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reward_status);
        status = getIntent().getBooleanExtra("status", false);
        TextView message = findViewById(R.id.tv_reward_status);
        if (status) {
            long minutes = Configuration.getRemoteConfig().getLong(Configuration.REWARD_VALIDITY);
            Storage storage = Storage.getInstance();
            storage.setMaximumRewardValidity(minutes);
            storage.setAuthMode(AuthMonitor.AUTH_MODE_ADS);
            storage.setRewardedValidity(System.currentTimeMillis() + minutes * 60 * 1000);
            message.setText(getString(R.string.reward_granted, minutes));
        } else {
            message.setText(R.string.reward_not_granted);
        }
        findViewById(R.id.btn_reward_continue).setOnClickListener(v -> finish());
    }

    @Override
    public void finish() {
        setResult(RESULT_OK, new Intent().putExtra("status", status));
        super.finish();
    }
}
