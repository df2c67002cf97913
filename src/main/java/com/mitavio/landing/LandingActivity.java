/*
 * Hosts the landing screen. It keeps the screen in portrait, registers itself as Configuration's
 * activity context, and passes resume, pause, back and activity results to a LandingPageController
 * built from the launch intent's extras. It also saves the Firebase installation id in Storage
 * once that arrives, and wires a button that writes browser settings and opens BrowserActivity.
 */
package com.mitavio.landing;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.installations.FirebaseInstallations;
import com.mitavio.analytics.UserInteractions;
import com.mitavio.config.BrowserAdSettings;

import de.blinkt.openvpn.Configuration;
import de.blinkt.openvpn.R;
import de.blinkt.openvpn.Storage;

import java.util.Objects;

import tipz.browservio.webview.tabbies.BrowserActivity;

public class LandingActivity extends AppCompatActivity {

    private LandingPageController controller;
    /**
     * Package-private; set in onCreate before the installation-id callback that uses it is
     * registered.
     */
    Storage storage;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before the layout is set so portrait applies from the start. onResume repeats it so
        // Configuration points at this activity again each time it returns to the foreground.
        updateContext();
        // requireNonNull throws if the theme gives no action bar.
        Objects.requireNonNull(getSupportActionBar()).hide();

        setContentView(R.layout.landing_activity);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);

        storage = Storage.getInstance();

        // The controller must exist before onResume and onPause call it. The extras are null when
        // the intent carries none.
        controller = new LandingPageController(this, getIntent().getExtras());

        FirebaseInstallations.getInstance().getId().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(@NonNull Task<String> task) {
                // If the lookup fails, no id is stored and nothing retries here.
                if (task.isSuccessful()) {
                    storage.setFirebaseId(task.getResult());
                }
            }
        });

        setUpBrowserLauncher();

    }

    private void setUpBrowserLauncher() {
        Button launchBtn = findViewById(R.id.launch_browser);
        launchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The shared config and banner-ad setting are written before startActivity, so
                // they are already set when BrowserActivity starts.
                Storage.setSharedConfig("enable_return_to_host_key", "enabled");
                Intent intent = new Intent(LandingActivity.this, BrowserActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                boolean removeAdStatus = Configuration.getRemoteConfig().getBoolean("enable_remove_banner_ad_button");
                BrowserAdSettings.setRemoveBannerAdStatus(LandingActivity.this, removeAdStatus);
                startActivity(intent);
                UserInteractions.getInstance().log("browser_launch_button_tap");
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        updateContext();
        controller.onActivityResume(this);

    }

    @Override
    protected void onPause() {
        super.onPause();
        controller.onActivityPause(this);

    }


    private void updateContext() {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        Configuration.setActivityContext(this);
    }

    @Override
    public void onBackPressed() {

        controller.handleBackButton();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Also receives the result of the LoginActivity request with code 100 that JSInterface
        // starts.
        controller.onActivityResult(requestCode, resultCode, data, this);
    }
}
