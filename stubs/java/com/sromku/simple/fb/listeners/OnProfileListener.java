/*
 * Stand-in for Simple Facebook's OnProfileListener: answered by the sign-in stand-in's
 * getProfile with the local account's Profile (onFail when nobody is signed in).
 */
package com.sromku.simple.fb.listeners;

import com.sromku.simple.fb.entities.Profile;

public abstract class OnProfileListener {
    public OnProfileListener() {
    }

    public void onComplete(Profile response) {
    }

    public void onFail(String reason) {
    }

    public void onException(Throwable throwable) {
    }
}
