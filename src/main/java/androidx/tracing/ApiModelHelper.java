/*
 * Gathers one-line static wrappers that each construct a platform object, read a value, assign a
 * field or forward a call, so callers reach these APIs through one class. The methods share no
 * state and need no call order; each passes its arguments straight through and returns whatever
 * the wrapped call returns.
 */
package androidx.tracing;

import android.app.Notification;
import android.content.Context;
import android.content.res.TypedArray;
import android.media.session.MediaSessionManager;
import android.util.AttributeSet;
import android.view.WindowInsets;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebMessage;
import android.webkit.WebMessagePort;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import java.util.Map;

/**
 * Static wrappers around platform and library API calls.
 */
public final class ApiModelHelper {

    public static Notification.DecoratedMediaCustomViewStyle newDecoratedMediaCustomViewStyle() {
        return new Notification.DecoratedMediaCustomViewStyle();
    }

    public static MediaSessionManager.RemoteUserInfo newRemoteUserInfo(String packageName, int pid,
            int uid) {
        return new MediaSessionManager.RemoteUserInfo(packageName, pid, uid);
    }

    public static WindowInsets getRootWindowInsets(DrawerLayout drawerLayout) {
        return drawerLayout.getRootWindowInsets();
    }

    public static AccessibilityNodeInfo.TouchDelegateInfo newTouchDelegateInfo(
            Map viewMap) {
        // The raw Map goes to the constructor unchanged, so its key and value types are not
        // checked here.
        return new AccessibilityNodeInfo.TouchDelegateInfo(viewMap);
    }

    public static WebMessage newWebMessage(String data, WebMessagePort[] ports) {
        return new WebMessage(data, ports);
    }

    /**
     * The body is empty, so a call has no effect and returns at once.
     */
    public static void doNothing() {
        // No-op
    }

    public static void setContentMimeTypes(EditorInfo outEditorInfo, String[] acceptedMimeTypes) {
        // Assigns the caller's array itself, not a copy, so later edits to that array show through
        // the EditorInfo.
        outEditorInfo.contentMimeTypes = acceptedMimeTypes;
    }

    public static void saveAttributeDataForStyleable(RecyclerView recyclerView, Context context,
            int[] styleable, AttributeSet attrs,
            TypedArray typedArray, int defStyleAttr, int defStyleRes) {
        // Only forwards; the typed array is passed on as received and is not recycled here, so
        // that stays with the caller.
        recyclerView.saveAttributeDataForStyleable(context, styleable, attrs, typedArray, defStyleAttr, defStyleRes);
    }

    public static void saveAttributeDataForStyleable(ViewPager2 viewPager, Context context,
            int[] styleable, AttributeSet attrs,
            TypedArray typedArray, int defStyleAttr, int defStyleRes) {
        // The two overloads differ only in the first parameter, so the argument's static type
        // picks between them.
        viewPager.saveAttributeDataForStyleable(context, styleable, attrs, typedArray, defStyleAttr, defStyleRes);
    }
}
