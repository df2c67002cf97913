package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.OnCompleteListener;

/**
 * One queued fetch request of RemoteConfig: the caller's listener and the state of the attempt.
 * The worker waits on it and the fetch callback notifies it.
 */
public class FirebaseRCInternalListener {
    private final OnCompleteListener onCompleteListener;
    private volatile boolean completed;
    private volatile boolean aborted;

    public FirebaseRCInternalListener(OnCompleteListener onCompleteListener) {
        this.onCompleteListener = onCompleteListener;
    }

    public OnCompleteListener getOnCompleteListener() {
        return onCompleteListener;
    }

    public boolean isCompleted() {
        return completed;
    }

    public void setCompleted(boolean completed) {
        this.completed = completed;
    }

    public boolean isAborted() {
        return aborted;
    }

    public void setAborted(boolean aborted) {
        this.aborted = aborted;
    }
}
