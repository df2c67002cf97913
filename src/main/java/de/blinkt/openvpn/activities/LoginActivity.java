/*
 * The key check finishes asynchronously. onCreate registers authReceiver first, then either
 * finishes at once for a stored key or starts verify for a key passed in the intent. verify only
 * reports whether the request went through. The receiver decides the outcome: it finishes on
 * success or shows the pushed message. onDestroy unregisters it.
 */
package de.blinkt.openvpn.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import com.mitavio.helper.Utils;

import org.json.JSONObject;

import de.blinkt.openvpn.Configuration;
import de.blinkt.openvpn.R;
import de.blinkt.openvpn.Storage;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

/**
 * Key login. The key goes to the verification server (remote config key s4_verifyUrl) with this
 * device's FCM token; the server answers by a push, which FireBaseMessageReciever stores and
 * broadcasts as com.mitavio.newlife. Returns 200 once a key is activated, 202 when the stored key
 * is still valid.
 */
public class LoginActivity extends Activity {
    public static final int RESULT_ACTIVATED = 200;
    public static final int RESULT_ALREADY_ACTIVE = 202;
    private TextView status;

    /**
     * A missing auth_success extra counts as failure, so the screen stays open and shows the
     * pushed status message.
     */
    private final BroadcastReceiver authReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getBooleanExtra("auth_success", false)) {
                // The qualifier is needed because, inside the receiver, the name setResult
                // resolves to BroadcastReceiver's own method, which takes other arguments.
                LoginActivity.this.setResult(RESULT_ACTIVATED);
                finish();
            } else {
                showStatus(intent.getStringExtra("auth_status_message"));
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        Configuration.setActivityContext(this);
        status = findViewById(R.id.tv_login_status);
        EditText keyInput = findViewById(R.id.et_secret_key);
        String key = getIntent().getStringExtra("secret_key");
        if (key != null) keyInput.setText(key);
        // The field is read and trimmed at tap time, so a key of only spaces reaches verify as
        // empty and gets the enter-your-key prompt.
        findViewById(R.id.btn_activate_key).setOnClickListener(v -> verify(keyInput.getText().toString().trim()));
        IntentFilter filter = new IntentFilter("com.mitavio.newlife");
        // From Android 13 the registration can mark the receiver as not exported, so other apps
        // cannot deliver this action to it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(authReceiver, filter, RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(authReceiver, filter);
        }
        // The receiver is already registered when this finish runs, so the unregister in onDestroy
        // has a registration to undo on every path.
        if (Utils.isKeyAuthenticated(this)) {
            setResult(RESULT_ALREADY_ACTIVE);
            finish();
        } else if (key != null && !key.isEmpty()) {
            verify(key);
        }
    }

    private void verify(String key) {
        if (key.isEmpty()) {
            showStatus(getString(R.string.enter_your_key));
            return;
        }
        showStatus(getString(R.string.verifying_key));
        Storage storage = Storage.getInstance();
        if (storage.getDeviceId().isEmpty()) storage.setDeviceId(Utils.getAndroidId());
        String url = Configuration.getRemoteConfig().getString(Configuration.VERIFY_URL);
        // The network call runs on a worker thread. Its message is posted back through
        // Utils.runOnUi, because the status view may only be changed on the main thread.
        new Thread(() -> {
            String answer;
            try {
                JSONObject request = new JSONObject().put("key", key).put("deviceId", storage.getDeviceId())
                        .put("fcmToken", storage.getFcmToken()).put("reseller", Configuration.RESELLER);
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(10000);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(request.toString().getBytes(StandardCharsets.UTF_8));
                }
                // A non-2xx code makes the server's error body the status text. The delimiter
                // matches only the start of input, so the Scanner returns the whole body as one
                // token.
                int code = connection.getResponseCode();
                // a 2xx answer means the verdict comes by push
                answer = code / 100 == 2 ? getString(R.string.verifying_key)
                        : new Scanner(connection.getErrorStream()).useDelimiter("\\A").next();
            } catch (Exception e) {
                // Any failure gives the same unreachable message, including a bad URL, a timeout,
                // or an error body that is missing or empty.
                answer = getString(R.string.key_server_unreachable);
            }
            // Copied to a local that is effectively final, since the lambda cannot capture answer,
            // which is assigned in two branches.
            String message = answer;
            Utils.runOnUi(() -> showStatus(message));
        }).start();
    }

    private void showStatus(String message) {
        status.setText(message);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(authReceiver);
    }
}
