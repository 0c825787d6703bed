/*
 * Stand-in for Google Play services' Status: a status code, and for a status that needs the
 * user's action, the screen that resolves it (for location settings, the device's location
 * settings), started for a result by startResolutionForResult.
 */
package com.google.android.gms.common.api;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.IntentSender;
import android.util.Log;

public class Status {
    private final int statusCode;
    private final Intent resolution;

    public Status(int statusCode, Intent resolution) {
        this.statusCode = statusCode;
        this.resolution = resolution;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
        if (resolution == null) {
            Log.e("Status", "status " + statusCode + " has no resolution");
            return;
        }
        try {
            activity.startActivityForResult(resolution, requestCode);
        } catch (ActivityNotFoundException e) {
            throw new IntentSender.SendIntentException(e.getMessage());
        }
    }
}
