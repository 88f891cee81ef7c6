/*
 * Stand-in for Google Play services' PendingResult: the stand-ins answer at once, so the result
 * is known when it is made.
 */
package com.google.android.gms.common.api;

/**
 * setResultCallback calls back at once, unlike Play services, which posts the result to a looper.
 */
public class PendingResult<R> {

    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    public void setResultCallback(ResultCallback<R> callback) {
        callback.onResult(result);
    }
}
