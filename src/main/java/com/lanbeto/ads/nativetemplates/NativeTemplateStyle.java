/*
 * Style for a TemplateView, made with Builder; it holds only the main background, which
 * TemplateView.setStyles applies when it is set.
 */
package com.lanbeto.ads.nativetemplates;

import android.graphics.drawable.ColorDrawable;

/**
 * How a TemplateView looks.
 */
public class NativeTemplateStyle {
    private ColorDrawable mainBackgroundColor;

    public ColorDrawable getMainBackgroundColor() {
        return mainBackgroundColor;
    }

    public static class Builder {
        private final NativeTemplateStyle styles = new NativeTemplateStyle();

        public Builder withMainBackgroundColor(ColorDrawable mainBackgroundColor) {
            styles.mainBackgroundColor = mainBackgroundColor;
            return this;
        }

        /**
         * Returns the same instance each time, so later calls on this builder still change a style
         * already built.
         */
        public NativeTemplateStyle build() {
            return styles;
        }
    }
}
