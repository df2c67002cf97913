package com.mitavio.review;

import android.app.Activity;

/**
 * Asks for a Play review when remote config allows it.
 */
public class ReviewPrompter {
    private static final ReviewPrompter instance = new ReviewPrompter();
    private long downloadedBytes;

    public static ReviewPrompter getInstance() {
        return instance;
    }

    public void setDownloadedBytes(long downloadedBytes) {
        this.downloadedBytes = downloadedBytes;
    }

    public void askForReview(Activity activity) {
    }
}
