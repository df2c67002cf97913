package com.lanbeto.ads.nativetemplates;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.koduvally.app23.R;

/**
 * Shows a native ad in a template layout (attribute gnt_template_type, the medium one by default).
 */
public class TemplateView extends FrameLayout {

    public TemplateView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.TemplateView);
        int layout = attributes.getResourceId(R.styleable.TemplateView_gnt_template_type, R.layout.gnt_medium_template_view);
        attributes.recycle();
        LayoutInflater.from(context).inflate(layout, this);
    }

    public void setStyles(NativeTemplateStyle styles) {
        if (styles.getMainBackgroundColor() != null) {
            findViewById(R.id.background).setBackground(styles.getMainBackgroundColor());
        }
    }

    public void setNativeAd(NativeAd nativeAd) {
        if (nativeAd == null) return;
        ((TextView) findViewById(R.id.primary)).setText(nativeAd.getHeadline());
        ((TextView) findViewById(R.id.body)).setText(nativeAd.getBody());
        ((TextView) findViewById(R.id.cta)).setText(nativeAd.getCallToAction());
        NativeAdView adView = findViewById(R.id.native_ad_view);
        adView.setMediaView((MediaView) findViewById(R.id.media_view));
        adView.setNativeAd(nativeAd);
    }
}
