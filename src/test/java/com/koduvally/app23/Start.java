package com.koduvally.app23;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import de.blinkt.openvpn.FreshInstall;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * README's start command: runs the launcher activity named by -Dactivity under Robolectric, follows
 * the screens it opens, prints the texts each one shows and writes its screenshot to target/start/.
 * -Dqualifiers (e.g. "television") picks the device; -Dseconds bounds the time spent on each screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = PageLoadingWebView.class)
public class Start {

    @Test
    public void start() throws Exception {
        String qualifiers = System.getProperty("qualifiers", "");
        // a TV has a landscape screen of 960x540 dp
        if (qualifiers.equals("television")) qualifiers = "w960dp-h540dp-land-television";
        if (!qualifiers.isEmpty()) RuntimeEnvironment.setQualifiers("+" + qualifiers);
        int seconds = Integer.parseInt(System.getProperty("seconds", "20"));
        Application app = RuntimeEnvironment.getApplication();
        // the device's UI mode (a TV with -Dqualifiers=television), an ANDROID_ID, and the OpenVPN
        // flavour's config bucket and key server on this machine (stubs/servers)
        FreshInstall.start(app.getResources().getConfiguration().uiMode & android.content.res.Configuration.UI_MODE_TYPE_MASK);
        Intent intent = new Intent(app, Class.forName(System.getProperty("activity")));
        File dir = new File("target/start");
        dir.mkdirs();
        for (int screen = 1; intent != null && screen <= 6; screen++) {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            // screens that wait on worker threads (loaders) wait in real time too
            FreshInstall.runUntil(() -> shadowOf(app).peekNextStartedActivity() != null, seconds);
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("== screen " + screen + ": " + type.getName());
            View root = activity.getWindow().getDecorView();
            printTexts(root);
            File png = new File(dir, screen + "-" + type.getSimpleName() + ".png");
            Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screenshot: " + png.getAbsolutePath());
            intent = shadowOf(app).getNextStartedActivity();
            if (intent != null && intent.getComponent() == null) {
                System.out.println("opens outside the app: " + intent);
                intent = null;
            }
        }
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        } else if (view instanceof WebView && ((WebView) view).getUrl() != null) {
            System.out.println("  [web page] " + ((WebView) view).getUrl());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
