package com.lanbeto.ads.banner;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.facebook.ads.AdView;

/**
 * The layout container a banner placement shows its ads in.
 */
public class BannerView extends FrameLayout {
    public BannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setBannerPlacementAttachment(BannerAttachment bannerAttachment) {
    }

    /**
     * True when some part of the container is on screen.
     */
    public boolean isVisible() {
        return isShown() && getGlobalVisibleRect(new Rect());
    }

    /**
     * Replaces the banner shown before, which is destroyed.
     */
    void showAdView(AdView adView) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof AdView) ((AdView) child).destroy();
        }
        removeAllViews();
        addView(adView);
    }
}
