/*
 * Whenever the review flow task completes, successful or not, stores the current time as the last
 * review-ask time that ReviewManager checks.
 */
package com.wireguard.android.app.utils

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task

class ReviewFinishedListener : OnCompleteListener<Void> {

    companion object {
        val instance = ReviewFinishedListener()
    }

    override fun onComplete(task: Task<Void>) {
        println("review : finished")
        Storage.getInstance().setReviewAskedTime(System.currentTimeMillis())
    }
}
