// Stand-in for AdMob (Google Mobile Ads SDK, not served in a usable version): an ad service, not rebuilt.
// The view a native ad's main image or video goes in.
package com.google.android.gms.ads.nativead;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MediaView extends FrameLayout {
    public MediaView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
