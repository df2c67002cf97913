/*
 * Static helpers for stream and file I/O, double Base64 encoding and a dialog that closes itself.
 * copyFromAssets caches an asset in the app cache directory by passing the asset stream to copy,
 * which closes both streams. readStream turns a stream into one string of tokens with the
 * whitespace removed, and Storage reads its key files through it. The two string writers differ
 * only in error handling: one throws IOException, the other logs it. showOverlay shows a
 * non-cancelable dialog and schedules its disposal on a Timer after the given delay.
 */
package de.blinkt.openvpn;

import android.app.AlertDialog;
import android.content.Context;
import android.util.Base64;
import android.util.Log;

import com.mitavio.helper.Utils;

import de.blinkt.openvpn.core.NativeUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Scanner;
import java.util.Timer;
import java.util.TimerTask;

public class Helper {

    /**
     * Joins Scanner tokens with no separator, so all whitespace is lost: "a b\nc" gives "abc".
     * Closing the Scanner also closes the stream, and an empty stream gives "".
     */
    public static String readStream(InputStream in) {

        Scanner sc = new Scanner(in);
        StringBuilder text = new StringBuilder();
        while (sc.hasNext()) {
            text.append(sc.next());
        }
        sc.close();

        return text.toString();
    }

    public static File copyFromAssets(String assetName, Context context) throws IOException {
        File cacheDir = context.getCacheDir();
        File rv = new File(cacheDir, assetName);
        // An existing cache file is returned as it is, so a changed asset is not copied again
        // until that file is removed.
        if (rv.exists())
            return rv;

        InputStream is = context.getAssets().open(assetName);
        copy(is, rv);
        return rv;


    }

    public static String doubleDecoder(String host) {

        return NativeUtils.getServer(host);
    }

    /**
     * Encodes twice with DEFAULT flags, which add line breaks and a trailing newline, so "hi"
     * first becomes "aGk=\n" and then the encoding of that. If the second pass throws, the
     * once-encoded text is returned; if the first throws, the input itself is returned.
     */
    public static String doubleEncoder(String input) {
        byte[] once = null;
        try {
            once = Base64.encode(input.getBytes(), Base64.DEFAULT);
            return new String(Base64.encode(once, Base64.DEFAULT));
        } catch (Throwable e) {
            Log.d("DECODE", input, e);
        }
        return once == null ? input : new String(once);
    }

    public static void copy(InputStream in, File dst) throws IOException {

        try {
            OutputStream out = new FileOutputStream(dst);
            try {
                // Transfer bytes from in to out
                byte[] buf = new byte[1024];
                int len;
                // read returns -1 at end of stream, which ends the loop; the finally blocks close
                // out and then in even when a read or write throws.
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }

    }

    public static void writeStringToFile1(String text, File output) throws IOException {
        try (FileWriter fileWriter = new FileWriter(output)) {
            fileWriter.write(text);
            fileWriter.flush();
        }
    }

    /**
     * Unlike writeStringToFile1, an IOException here is logged and swallowed; both truncate and
     * overwrite the target file.
     */
    public static void writeStringToFile(String string, File file) {
        try (OutputStreamWriter outputStreamWriter = new OutputStreamWriter(new FileOutputStream(file))) {
            outputStreamWriter.write(string);
        } catch (IOException e) {
            Log.e("Exception", "File write failed: " + e.toString());
        }
    }

    public static AlertDialog showOverlay(Context context, String message, int durationMillis) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context).setCancelable(false);

        builder.setMessage(message);

        final AlertDialog alertDialog = builder.create();
        // The owner activity comes from Configuration, not from the context argument.
        alertDialog.setOwnerActivity(Configuration.getActivityContext());
        alertDialog.show();
        final Timer t = new Timer();
        t.schedule(new TimerTask() {
            @Override
            public void run() {
                // Runs on the Timer's own thread, not the UI thread; the task runs once, so cancel
                // then ends that thread.
                Utils.disposeDialog(alertDialog);
                t.cancel();
            }
        }, durationMillis);
        return alertDialog;
    }
}
