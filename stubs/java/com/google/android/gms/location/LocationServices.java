/*
 * Stand-in for Google Play services' LocationServices (the device's Play services are not here).
 * SettingsApi.checkLocationSettings answers from the device's LocationManager: SUCCESS when a
 * location provider (other than the passive one) is enabled, RESOLUTION_REQUIRED when none is;
 * that status's resolution opens the device's location settings
 * (Settings.ACTION_LOCATION_SOURCE_SETTINGS). The answer reaches the ResultCallback on the main
 * looper.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

public class LocationServices {
    private static final String TAG = "LocationServices";

    public static final SettingsApi SettingsApi = new SettingsApi() {
        @Override
        public PendingResult<LocationSettingsResult> checkLocationSettings(GoogleApiClient client, LocationSettingsRequest request) {
            return new SettingsResult();
        }
    };

    private LocationServices() {
    }

    /** The check is made when the callback is set; its context (the calling activity) reaches the LocationManager. */
    private static class SettingsResult extends PendingResult<LocationSettingsResult> {
        @Override
        public void setResultCallback(final ResultCallback<? super LocationSettingsResult> callback) {
            final LocationSettingsResult result = new LocationSettingsResult(check(
                    callback instanceof Context ? (Context) callback : null));
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callback.onResult(result);
                }
            });
        }
    }

    private static Status check(Context context) {
        LocationManager lm = context == null ? null
                : (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (lm == null) {
            Log.e(TAG, "no LocationManager to check the location settings with");
            return new Status(LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE, null);
        }
        for (String provider : lm.getAllProviders()) {
            if (!LocationManager.PASSIVE_PROVIDER.equals(provider) && lm.isProviderEnabled(provider))
                return new Status(LocationSettingsStatusCodes.SUCCESS, null);
        }
        return new Status(LocationSettingsStatusCodes.RESOLUTION_REQUIRED,
                new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    }
}
