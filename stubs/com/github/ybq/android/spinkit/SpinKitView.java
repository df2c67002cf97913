// Stand-in for Android-SpinKit's SpinKitView (not served): a plain progress spinner with the one
// call the app makes, setColor.
package com.github.ybq.android.spinkit;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.widget.ProgressBar;

public class SpinKitView extends ProgressBar {
    public SpinKitView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setColor(int color) {
        setIndeterminateTintList(ColorStateList.valueOf(color));
    }
}
