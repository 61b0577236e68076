// Stand-in for Play Games sign-in (not served): it never signs in, and loads come back empty.
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

/** A result that is already there, handed to its callback on the main thread. */
public class PendingResult<R extends Result>
{
    private final R result;

    public PendingResult(R result)
    {
        this.result = result;
    }

    public void setResultCallback(ResultCallback<? super R> callback)
    {
        new Handler(Looper.getMainLooper()).post(() -> callback.onResult(result));
    }
}
