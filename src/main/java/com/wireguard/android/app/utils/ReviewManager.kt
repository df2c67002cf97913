/*
 * Asks for an in-app Play review only if a remote-config switch is on, the app was first opened
 * longer ago than a configured number of days, and no ask was stored or the last one is older than
 * a configured interval. Received traffic must also exceed a configured amount. When all of these
 * pass, it requests review info and hands the task to ReviewManagerDispatcher with kind 0, which
 * launches the flow.
 */
package com.wireguard.android.app.utils

import com.google.android.gms.tasks.Task
import com.google.android.play.core.review.ReviewManagerFactory
import com.wireguard.android.app.remoteconfig.RCFetcher
import com.wireguard.android.app.service.WGServiceHelper
import java.util.concurrent.TimeUnit

class ReviewManager {

    companion object {
        var instance = ReviewManager()
    }

    fun askForReview() {

        var currentActivity = AppManager.instance.getActiveActivity()

        if (currentActivity == null) {
            print("review : activity is null")
            return
        }

        var isReviewEnabled = RCFetcher.RC.getBoolean("spl_ask_review_enabled")
        isReviewEnabled = RCFetcher.RC.getBoolean("spl_ask_review_enabled")

        if (isReviewEnabled) {
            // Days are truncated to whole days before the comparison, so with a threshold of 3, an
            // app first opened 3 days and 23 hours ago still waits.
            val days = TimeUnit.MILLISECONDS.toDays(System.currentTimeMillis() - Storage.instance.getAppFirstOpenTime()).toDouble()
            var daysToWaitBeforeFirstTry = RCFetcher.RC.getDouble("review_min_app_experience")
            if  (days > daysToWaitBeforeFirstTry) {

                // didAskForReviewBefore   => wait minimum x days since last ask
                // didNotAskForReviewBefore => just ask for feedback
                if(Storage.instance.getReviewAskedTime() == 0L || TimeUnit.MILLISECONDS.toDays(System.currentTimeMillis() - Storage.instance.getReviewAskedTime()).toDouble() > RCFetcher.RC.getDouble("review_ask_frequency")) {

                    // rx is divided by 1024 twice, so the remote threshold is compared in
                    // mebibytes.
                    val totalRX =  (WGServiceHelper.instance.rx / 1024 / 1024).toDouble()
                    val minimumDataShared = RCFetcher.RC.getDouble("review_min_data_to_happy")
                    if (totalRX > minimumDataShared) {

                        val manager = ReviewManagerFactory.create(currentActivity)
                        val request = manager.requestReviewFlow()
                        @Suppress("UNCHECKED_CAST")
                        (request as Task<Any?>).addOnCompleteListener(ReviewManagerDispatcher(
                            manager,
                            currentActivity,
                            0
                        ))
                        // Returning here skips the "not asking" message; every other path that
                        // gets past the null-activity check ends at that print.
                        return
                    }
                }
            }
        }

        print("review : not asking for review")
    }

}
