package com.zalmenix.swipeme.utils;

import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;

import java.util.List;
import java.util.Locale;

/**
 * The device's position for discovery, from Android's LocationManager. Every new position is
 * broadcast locally as "new-push-event" with message "Location Change". Latitude and longitude
 * stay 0.0 until a fix is known.
 */
public class GPS {

    private static final String TAG = "GPS";
    /**
     * Updates come at most every 10 s (10 * 1000 ms) and only after moving 10 metres.
     */
    private static final long UPDATE_INTERVAL = 10 * 1000;
    private static final float UPDATE_DISTANCE = 10;

    /** Handed to the location settings check by the activities. */
    public GoogleApiClient mGoogleApiClient;
    public LocationRequest mLocationRequest;

    Context context;
    LocationManager locationManager;
    /**
     * 0.0, 0.0 means no fix yet. getLocationCode reads it that way, so a real position at exactly
     * 0, 0 counts as unknown.
     */
    double latitude = 0.0, longitude = 0.0;
    /**
     * True once at least one provider accepted the listener. closeGPS clears it so updates can
     * start again.
     */
    boolean updating = false;

    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            setLocation(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    public GPS(Context context) {
        this.context = context;
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        mGoogleApiClient = new GoogleApiClient() {
        };
        mLocationRequest = new LocationRequest();
    }

    /** Takes the newest position the device already knows, then follows new ones. */
    public void startGPS() {
        Location best = null;
        // The newest cached fix from any provider wins, by fix time. A provider refused for lack
        // of permission is skipped.
        for (String provider : locationManager.getAllProviders()) {
            try {
                Location location = locationManager.getLastKnownLocation(provider);
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            } catch (SecurityException e) {
                Log.e(TAG, "startGPS " + provider + ": " + e);
            }
        }
        // With no cached fix the coordinates stay as they were until the listener fires.
        if (best != null) {
            setLocation(best);
        }
        startLocationUpdates();
    }

    /** Listens to every location provider; a second call while listening does nothing. */
    public void startLocationUpdates() {
        if (updating) {
            return;
        }
        for (String provider : locationManager.getAllProviders()) {
            try {
                // Callbacks run on the main looper, so setLocation and its broadcast happen on the
                // UI thread whichever thread called this.
                locationManager.requestLocationUpdates(provider, UPDATE_INTERVAL, UPDATE_DISTANCE,
                        locationListener, Looper.getMainLooper());
                // Set for each provider that accepts. If every provider refuses, updating stays
                // false and a later call tries again.
                updating = true;
            } catch (SecurityException e) {
                // No location permission yet; startGPS tries again once it is granted.
                Log.e(TAG, "startLocationUpdates " + provider + ": " + e);
            } catch (IllegalArgumentException e) {
                // A provider that cannot take updates is skipped without stopping the others.
                Log.e(TAG, "startLocationUpdates " + provider + ": " + e);
            }
        }
    }

    public void closeGPS() {
        // Removes the listener from every provider at once. The last position stays readable.
        locationManager.removeUpdates(locationListener);
        updating = false;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    /**
     * The country code (for example "US") of the current position, or of the device's locale
     * when the position is unknown or cannot be looked up. Never null.
     */
    public String getLocationCode() {
        // There is no lookup while there is no fix; the locale's country is used instead.
        if (latitude != 0.0 || longitude != 0.0) {
            try {
                if (Geocoder.isPresent()) {
                    // getFromLocation is a blocking lookup; the calling thread waits for it.
                    List<Address> addresses = new Geocoder(context, Locale.getDefault())
                            .getFromLocation(latitude, longitude, 1);
                    if (addresses != null && !addresses.isEmpty()
                            && addresses.get(0).getCountryCode() != null
                            && !addresses.get(0).getCountryCode().equals("")) {
                        // Upper-cased with Locale.US so the result does not depend on the device
                        // language.
                        return addresses.get(0).getCountryCode().toUpperCase(Locale.US);
                    }
                }
            } catch (Exception e) {
                // Any failure falls through to the locale's code.
                Log.e(TAG, "getLocationCode: " + e);
            }
        }
        // This is "" when the default locale has no country.
        return Locale.getDefault().getCountry().toUpperCase(Locale.US);
    }

    /** Keeps a position and, when it differs from the last one, tells the app. */
    private void setLocation(Location location) {
        // Exact equality, so the same coordinates reported again send no broadcast.
        if (location.getLatitude() == latitude && location.getLongitude() == longitude) {
            return;
        }
        latitude = location.getLatitude();
        longitude = location.getLongitude();
        Log.e(TAG, "Location Change " + latitude + ", " + longitude);
        // Receivers match the action "new-push-event" and the "message" extra, so both strings
        // must stay as they are.
        Intent intent = new Intent("new-push-event");
        intent.putExtra("message", "Location Change");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
