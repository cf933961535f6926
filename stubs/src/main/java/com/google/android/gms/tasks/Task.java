// Stand-in for com.google.android.gms.tasks.Task (Google Play services Tasks; not served by Maven
// Central): the result of a sign-in or database call, here complete when it is returned; a
// completion listener is called on the main thread, as the real one is.
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

public class Task<TResult> {
    private final TResult mResult;
    private final Exception mException;

    Task(TResult result, Exception exception) {
        mResult = result;
        mException = exception;
    }

    public boolean isSuccessful() {
        return mException == null;
    }

    /**
     * A failed task gives null here; the Play services getResult throws.
     */
    public TResult getResult() {
        return mResult;
    }

    public Exception getException() {
        return mException;
    }

    public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onComplete(this));
        return this;
    }
}
