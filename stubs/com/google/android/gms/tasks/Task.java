// Stand-in for Play services' Task (AAR only): a result or a failure to come. It calls each listener
// once it is complete, immediately when it already is.
package com.google.android.gms.tasks;

import java.util.ArrayList;
import java.util.List;

public class Task<TResult> {
    private boolean complete;
    private TResult result;
    private Exception exception;
    private final List<OnSuccessListener<? super TResult>> successListeners = new ArrayList<>();
    private final List<OnFailureListener> failureListeners = new ArrayList<>();

    public void setResult(TResult result) {
        this.result = result;
        complete = true;
        for (OnSuccessListener<? super TResult> listener : successListeners) listener.onSuccess(result);
    }

    public void setException(Exception exception) {
        this.exception = exception;
        complete = true;
        for (OnFailureListener listener : failureListeners) listener.onFailure(exception);
    }

    /**
     * Listeners run at once on the calling thread; Play services posts them to the main thread.
     */
    public Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener) {
        if (!complete) successListeners.add(listener);
        else if (exception == null) listener.onSuccess(result);
        return this;
    }

    public Task<TResult> addOnFailureListener(OnFailureListener listener) {
        if (!complete) failureListeners.add(listener);
        else if (exception != null) listener.onFailure(exception);
        return this;
    }
}
