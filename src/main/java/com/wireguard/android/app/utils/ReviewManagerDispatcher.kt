/*
 * Implements four callback interfaces in one class, with kind choosing the behaviour and the two
 * constructor values cast to whatever that path needs. As a completion listener, kind 0 launches
 * the Play review flow from a finished review-info request, while other kinds finish an intent on
 * an EnhancedIntentService. apply with kind 1 reports whether an event store holds rows for a
 * transport context; other kinds chain two functions. test requires two predicates to pass.
 */
package com.wireguard.android.app.utils

import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import androidx.appcompat.app.AppCompatActivity
import com.google.android.datatransport.runtime.TransportContext
import com.google.android.datatransport.runtime.scheduling.persistence.SQLiteEventStore
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.android.play.core.review.ReviewInfo
import com.google.firebase.messaging.EnhancedIntentService
import org.apache.commons.lang3.function.FailableFunction
import org.apache.commons.lang3.function.FailablePredicate

class ReviewManagerDispatcher(private val f0:Any, private val f1:Any,private val kind:Int) : FailableFunction<Any?, Any?, Throwable>, OnCompleteListener<Any?>, SQLiteEventStore.Function<Any?, Any?>, FailablePredicate<Any?, Throwable>{


    override fun apply(input: Any?): Any? {
        when
        {
            this.kind != 1 ->
            {
                // The input goes through f1 first and its result through f0, so the result is
                // f0(f1(input)); exceptions from either propagate.
                return (this.f0 as FailableFunction<Any?,Any?,Throwable>).apply((this.f1 as FailableFunction<Any?,Any?,Throwable>).apply(input))
            }
            else ->
            {
                val store = this.f0 as SQLiteEventStore
                val transportContext = this.f1 as TransportContext
                val db = input as SQLiteDatabase
                val protobufEncoding = SQLiteEventStore.PROTOBUF_ENCODING
                var edited = false
                // If the context has no id, the result stays false; otherwise it is true when at
                // least one events row carries that id.
                val contextId = store.getTransportContextId(db, transportContext)
                if (contextId != null) {
                    store.db.rawQuery("SELECT 1 FROM events WHERE context_id = ? LIMIT 1",arrayOf(contextId.toString())).use { cursor->
                        edited = cursor.moveToNext()
                    }
                }

                return edited
            }
        }

    }

    override fun onComplete(task: Task<Any?>) {
        when(this.kind)
        {
            0 ->
            {
                // A failed request only prints; no ask time is stored, so a later askForReview
                // call can try again.
                if (task.isSuccessful) {

                    val reviewInfo = task.result
                    val flow = (this.f0 as com.google.android.play.core.review.ReviewManager).launchReviewFlow(f1 as AppCompatActivity, reviewInfo as ReviewInfo)
                    flow.addOnCompleteListener(ReviewFinishedListener.instance)

                } else {
                    println("review - exception")
                }
            }
            else ->
            {
                (this.f0 as EnhancedIntentService).finishTask(this.f1 as Intent)
            }
        }
    }

    override fun test(t: Any?): Boolean {
        // && short-circuits, so f1's predicate is not evaluated when f0's returns false.
        return (this.f0 as FailablePredicate<Any?,Throwable>).test(t) && (this.f1 as FailablePredicate<Any?,Throwable>).test(t)
    }
}
