/*
 * Stand-in for Google Play Services' com.google.android.gms.common.api.PendingResult, which no
 * registry serves: a result that is already there, handed to the callback when it is set.
 */
package com.google.android.gms.common.api;

import java.util.concurrent.TimeUnit;

public class PendingResult<R> {

    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    public void setResultCallback(ResultCallback<R> callback, long time, TimeUnit units) {
        callback.onResult(result);
    }
}
