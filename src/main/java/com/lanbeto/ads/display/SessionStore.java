/*
 * Stores small string values as files in the app's files directory, one file per key, each holding
 * only its value. Building the singleton writes a fresh random session id, so each new instance
 * replaces the stored one. The signature is a random UUID that is created once and then reused on
 * every later read. Last-impression times are kept per placement name, or per placement group when
 * groups are enabled in configuration. A missing file reads as an empty string, and a missing or
 * unparsable time reads as 0.
 */
package com.lanbeto.ads.display;

import android.content.Context;
import android.content.ContextWrapper;

import com.lanbeto.Log;
import com.lanbeto.lifecycle.LanbeToConfiguration;
import com.lanbeto.lifecycle.LanbetoLifeCycleListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.util.Scanner;
import java.util.UUID;

class SessionStore {
    private Context context;
    /**
     * Created lazily on the first getInstance call and kept for the rest of the process.
     */
    private static SessionStore instance;

    private SessionStore(Context context) {
        this.context = context;
        // Every construction overwrites session_id, so getSessionId returns the id of the current
        // instance.
        saveSessionId(UUID.randomUUID().toString());
    }

    private void writeValue(String key, String value) {
        ContextWrapper cw = new ContextWrapper(context);
        writeToFile(value, new File(cw.getFilesDir(), "adpmb" + "_" + key));
    }

    private String readValue(String key) {
        ContextWrapper cw = new ContextWrapper(context);
        File f = new File(cw.getFilesDir(), "adpmb" + "_" + key);
        // A missing file gives an empty string, which getSignature and getLastImpressionTime treat
        // as absent.
        if (!f.exists()) return "";
        try {
            FileInputStream fis = new FileInputStream(f);
            return readStream(fis);
        } catch (FileNotFoundException e) {
           // Reached only if the file disappears between the exists check and the open, and it
           // surfaces as an unchecked exception.
           throw new RuntimeException(e);
        }

    }

    public static SessionStore getInstance() {
        if(instance == null) {
            // Falls back to the application context when no activity is known. Only the
            // application context is kept, so the store holds no activity.
            Context context = LanbetoLifeCycleListener.getInstance().getLastActivity();
            if(context == null) context = LanbeToConfiguration.getInstance().getApplication();

            instance  = new SessionStore(context.getApplicationContext());
        }
        return instance;
    }

    public String getUserMode() {
        return readValue("user_mode");
    }

    private void saveSessionId(String sessionId) {
        writeValue("session_id", sessionId);
    }

    private void writeToFile(String data,File file) {
        try {
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(new FileOutputStream(file));
            outputStreamWriter.write(data);
            outputStreamWriter.close();
        }
        catch (IOException e) {
            Log.e("Exception", "File write failed: " + e.toString());
        }
    }


    private String getOrCreateSignature(String newSignature) {
        // trim makes a value made only of whitespace count as absent.
        String sig= readValue("lanbeto_signature").trim();
        if(!sig.isEmpty()) return sig;

        // The file is written only when no signature is stored, so later calls return this same
        // value.
        writeValue("lanbeto_signature", newSignature);
        return  newSignature;
    }

    private String readStream(InputStream inputStream ) {
        // Scanner.next splits on whitespace and the tokens are joined without separators, so "a b"
        // reads back as "ab".
        Scanner s = new Scanner(inputStream);
        StringBuilder sb = new StringBuilder();
        while (s.hasNext()) {
            sb.append(s.next());
        }
        s.close();
        return sb.toString();
    }

    public void recordImpression(AdPlacement placement) {
        // With groups enabled, all placements in one group share a single timestamp file.
        writeValue(LanbeToConfiguration.getInstance().isAdGroupEnabled()? placement.getPlacementGroup(): placement.getPlacementName(), String.valueOf(System.currentTimeMillis()));
    }

    public String getSignature() {
        String sig  = readValue("lanbeto_signature");
        if(!sig.isEmpty()) return sig;
        // getOrCreateSignature reads the file again before it writes, so it writes only when that
        // read is still empty.
        return getOrCreateSignature(UUID.randomUUID().toString());
    }

    public long getLastImpressionTime(AdPlacement placement) {
        String key = LanbeToConfiguration.getInstance().isAdGroupEnabled()? placement.getPlacementGroup(): placement.getPlacementName();
        try {
            // A missing file yields an empty string, and parsing it throws, so the catch returns
            // 0.
            return Long.parseLong(readValue(key));
        }
        catch (Throwable t) {
            return 0;
        }
    }

    public void setUserMode(String userMode) {
        writeValue("user_mode", userMode);
    }

    public String getSessionId() {
        return readValue("session_id");
    }
}
