package app.timers.compat;

import android.app.NotificationChannel;
import android.content.res.Configuration;
import android.window.OnBackInvokedDispatcher;

import androidx.activity.ComponentDialog;

/**
 * Static wrappers over platform APIs. Callers must check the API level, because each wrapper
 * touches a class or field missing on older Android versions.
 */
public final class ApiCompat {
    public static NotificationChannel createNotificationChannel(String channelId, CharSequence name, int importance) {
        return new NotificationChannel(channelId, name, importance);
    }

    public static OnBackInvokedDispatcher getOnBackInvokedDispatcher(ComponentDialog componentDialog) {
        return componentDialog.getOnBackInvokedDispatcher();
    }

    public static void setColorMode(Configuration configuration, int colorMode) {
        configuration.colorMode = colorMode;
    }

}
