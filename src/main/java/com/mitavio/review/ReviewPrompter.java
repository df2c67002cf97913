package com.mitavio.review;

import android.app.Activity;

import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import de.blinkt.openvpn.Configuration;
import de.blinkt.openvpn.Storage;

/**
 * Asks for a Play review when remote config allows it: ryn_ask_review_enabled is set, the app was
 * first opened at least review_min_app_experience days ago, the last ask is at least
 * review_ask_frequency days old, and the session downloaded at least review_min_data_to_happy MB.
 */
public class ReviewPrompter {
    private static final long DAY = 24 * 60 * 60 * 1000L;
    private static final ReviewPrompter instance = new ReviewPrompter();
    private long downloadedBytes;

    public static ReviewPrompter getInstance() {
        return instance;
    }

    public void setDownloadedBytes(long downloadedBytes) {
        this.downloadedBytes = downloadedBytes;
    }

    public void askForReview(Activity activity) {
        FirebaseRemoteConfig remoteConfig = Configuration.getRemoteConfig();
        Storage storage = Storage.getInstance();
        long now = System.currentTimeMillis();
        if (!remoteConfig.getBoolean(Configuration.ENABLE_ASK_REVIEW)
                || now - storage.getAppFirstOpenTime() < remoteConfig.getLong(Configuration.MINIMUM_APP_EXPERIENCE) * DAY
                || now - storage.getReviewAskedTime() < remoteConfig.getLong(Configuration.REVIEW_ASK_FREQUENCY) * DAY
                || downloadedBytes < remoteConfig.getLong(Configuration.MINIMUM_DATA_TO_HAPPY) * 1024 * 1024) {
            return;
        }
        storage.setReviewAskedTime(now);
        ReviewManager reviewManager = ReviewManagerFactory.create(activity);
        reviewManager.requestReviewFlow().addOnCompleteListener(task -> {
            if (task.isSuccessful()) reviewManager.launchReviewFlow(activity, task.getResult());
        });
    }
}
