/*
 * Replaces the app's VPN profiles with one imported from the bundled tcp.ovpn asset. Existing
 * profiles are removed first, and the asset is copied to a temp file. Its file Uri goes to
 * ImportConfig as an IMPORT_PROFILE intent, and the caller then blocks until ProfileManager
 * reports a profile again. triggerServerUpdation runs this on a new thread and then re-enables the
 * given button on the UI thread.
 */
package com.mitavio.servers;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.mitavio.helper.Handler;
import com.mitavio.helper.Utils;

import de.blinkt.openvpn.Storage;
import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.ProfileManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;

public class ServerUpdation {

    /**
     * Static, so every instance shares it; it stays 0 until the first updateProfile completes.
     */
    public static long lastUpdatedTime = 0;
    /**
     * 2 * 60 * 1000 = 120000 ms, two minutes.
     */
    public static final long SERVER_UPDATE_INTERVAL = 2 * 60 * 1000L;

    private Activity context;
    private Storage storage;
    private boolean updateProfile = true;

    public ServerUpdation(Activity context){
        this.context = context;
        storage = Storage.getInstance();
    }

    public void shouldUpdateProfile(boolean shouldUpdateProfile){
        this.updateProfile = shouldUpdateProfile;
    }

    private boolean isConfigured() {
        ProfileManager profileManager = ProfileManager.getInstance(context);
        Collection<VpnProfile> profiles = profileManager.getProfiles();
        return profiles != null && !profiles.isEmpty();
    }

    private void forceUpdate() throws IOException {
        updateProfile();
    }

    /**
     * The button is re-enabled once forceUpdate returns or throws an IOException; a null button is
     * allowed.
     */
    public void triggerServerUpdation(View buttonToReset) {
        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    forceUpdate();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                enableButton(buttonToReset);

            }
        };

        thread.start();
    }

    private void enableButton(View buttonToReset) {
        Utils.runOnUi(new Handler(){
            @Override
            public void action(){
                if(buttonToReset!=null) buttonToReset.setEnabled(true);
            }
        });
    }

    /**
     * Removal must finish before the import, or the count of 1 that waitForProfile waits for could
     * be met by an old profile.
     */
    public void updateProfile() {
        Utils.removeProfile(context);
        waitForProfileRemoval();
        startConfigImport("tcp.ovpn");
        waitForProfile(1);
        lastUpdatedTime = System.currentTimeMillis();
    }

    /**
     * Spins without sleeping until ProfileManager reports at least the desired number of profiles.
     */
    private void waitForProfile(int desiredProfileCount) {
        //noinspection StatementWithEmptyBody
        while (profileCount() < desiredProfileCount) ;
    }

    /**
     * Polls every 500 ms until no profiles remain.
     */
    private void waitForProfileRemoval() {
        while (profileCount() != 0) {
            sleep();
        }
    }

    /**
     * A null collection and an empty one both count as 0.
     */
    private int profileCount() {
        ProfileManager profileManager = ProfileManager.getInstance(context);
        Collection<VpnProfile> profiles = profileManager.getProfiles();
        if (profiles == null || profiles.isEmpty()) {
            return 0;
        }
        return profiles.size();
    }

    /**
     * An interruption is printed and the caller's polling loop simply continues.
     */
    private static void sleep() {
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    private void startConfigImport(String assetName){
        Intent intent = new Intent();
        intent.setAction("de.blinkt.openvpn.IMPORT_PROFILE");
        Uri uriForProfile = createUriForProfile(assetName);
        intent.setData(uriForProfile);

        new ImportConfig(context).doImportIntent(intent);
    }

    /**
     * Copies the asset byte by byte into a temp file in the default temp directory, whose name
     * starts with assetName and ends in ".ovpn". On any IOException it returns null, and
     * startConfigImport then sets that null as the intent data.
     */
    public Uri createUriForProfile(String assetName) {
        try {
            File tofile = File.createTempFile(assetName, ".ovpn");
            FileOutputStream fwriter = new FileOutputStream(tofile);
            InputStream inputStream = context.getAssets().open(assetName);
            int b = -1;
            while ((b = inputStream.read()) != -1) {
                fwriter.write(b);
            }
            fwriter.flush();
            fwriter.close();
            inputStream.close();

            return Uri.fromFile(tofile);

        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }


}
