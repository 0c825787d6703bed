/*
 * Stand-in for Google Play services' PendingResult: the answer of a stand-in call, handed to the
 * ResultCallback on the main looper, as Play services delivers it there.
 */
package com.google.android.gms.common.api;

public abstract class PendingResult<R> {
    public abstract void setResultCallback(ResultCallback<? super R> callback);
}
