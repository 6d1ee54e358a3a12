// Stand-in for play-services-base's com.google.android.gms.common.api.PendingResult: a result that
// is handed to its ResultCallback later, on the main looper.
package com.google.android.gms.common.api;

public abstract class PendingResult<R extends Result> {

    public abstract void setResultCallback(ResultCallback<? super R> callback);
}
