/*
 * A hand-completed Task: it stores one listener of each supported kind, and update records the
 * result and exception, then calls the success or failure listener and then the complete listener
 * with this task.
 */
package com.google.firebase.remoteconfig;

import android.app.Activity;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.util.concurrent.Executor;

public class TaskfromResult<T>  extends Task {
    /**
     * Set by update and reported by isComplete; false until update runs.
     */
    private boolean activated = false;
    private OnSuccessListener successListener;
    private OnFailureListener failureListener;
    private OnCompleteListener completeListener;
    private T result;
    private Exception exception;
    /**
     * Set true only when update receives a null exception; nothing sets it back to false.
     */
    private boolean isSuccess;
    /**
     * Listeners registered after this call are stored but not called, since the add methods only
     * store them.
     */
    public void update(T result, Exception exception) {
        this.activated = true;
        this.result = result;
        this.exception = exception;

        if (exception == null) {
            isSuccess = true;
        }
        if (isSuccess && successListener != null) {
            successListener.onSuccess(result);
        }
         // The failure listener fires only while isSuccess is still false, so a non-null exception
         // after an earlier success reports nothing as a failure.
         if (!isSuccess && failureListener != null) {
            failureListener.onFailure(exception);
        }

        if (completeListener != null) {
            completeListener.onComplete(this);
        }
    }

    @Override
    public boolean isComplete() {
        return activated;
    }

    @Override
    public boolean isSuccessful() {
        // Reports false before update runs, whatever isSuccess holds.
        return activated && isSuccess;
    }

    @Override
    public boolean isCanceled() {
        throw new UnsupportedOperationException("Not implemented yet");
    }

    @Override
    public T getResult() {
        return result;
    }

    @Override
    public Object getResult(@NonNull Class aClass) throws Throwable {
        throw new UnsupportedOperationException();
    }

    @Override
    public Exception getException() {
        return exception;
    }

    /**
     * Changes only the stored exception; the success flag and listeners are left as they are.
     */
    public void setException(final Exception exception) {
        this.exception=exception;
    }

    @NonNull
    @Override
    public Task addOnSuccessListener(@NonNull OnSuccessListener onSuccessListener) {
        // Replaces any earlier success listener, because only one is kept. The Executor and
        // Activity variants throw UnsupportedOperationException.
        successListener = onSuccessListener;
        return this;
    }

    @NonNull
    @Override
    public Task addOnSuccessListener(@NonNull Executor executor, @NonNull OnSuccessListener onSuccessListener) {
        throw new UnsupportedOperationException();

    }

    @NonNull
    @Override
    public Task addOnSuccessListener(@NonNull Activity activity, @NonNull OnSuccessListener onSuccessListener) {
        throw new UnsupportedOperationException();

    }

    @NonNull
    @Override
    public Task addOnFailureListener(@NonNull OnFailureListener onFailureListener) {
        this.failureListener = onFailureListener;
        return this;
    }

    @NonNull
    @Override
    public Task addOnFailureListener(@NonNull Executor executor, @NonNull OnFailureListener onFailureListener) {
        throw new UnsupportedOperationException();

    }

    @NonNull
    @Override
    public Task addOnFailureListener(@NonNull Activity activity, @NonNull OnFailureListener onFailureListener) {
        throw new UnsupportedOperationException();


    }

    @NonNull
    @Override
    public Task addOnCompleteListener(@NonNull OnCompleteListener onCompleteListener) {
        // Like the other listeners, a later call replaces the stored one; update passes this task
        // to it.
        this.completeListener = onCompleteListener;
        return this;
    }



}
