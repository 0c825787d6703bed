/*
 * Wraps permission checks and prompts for one activity. Each check method asks the support library
 * whether one permission is already granted, and each request method shows the system prompt with
 * that permission's fixed request code. The answer is not returned here: it reaches the activity
 * later. Callers therefore check first, request when the check is false, and act once the result
 * comes back.
 */
package com.zalmenix.swipeme.utils;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

/**
 * Runtime permission checks and requests. Each request uses its own code, which the activity's
 * onRequestPermissionsResult matches. Only the activity is kept here, since the constructor runs
 * in field initialisers, before onCreate.
 */
public class MarshMallowPermission {

    /**
     * The four codes differ, so the activity can tell which prompt a result belongs to.
     */
    public static final int CAMERA_PERMISSION_REQUEST_CODE = 2;
    public static final int EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE = 3;
    public static final int FINE_LOCATION_PERMISSION_REQUEST_CODE = 5;
    public static final int CROSS_LOCATION_PERMISSION_REQUEST_CODE = 6;

    Activity activity;

    public MarshMallowPermission(Activity activity) {
        this.activity = activity;
    }

    public boolean checkPermissionForCamera() {
        return isGranted(Manifest.permission.CAMERA);
    }

    public void requestPermissionForCamera() {
        request(Manifest.permission.CAMERA, CAMERA_PERMISSION_REQUEST_CODE);
    }

    public boolean checkPermissionForWriteExternalStorage() {
        return isGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    public void requestPermissionForWriteExternalStorage() {
        request(Manifest.permission.WRITE_EXTERNAL_STORAGE, EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE);
    }

    public boolean checkPermissionForFineLocation() {
        return isGranted(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    public void requestPermissionForFineLocation() {
        request(Manifest.permission.ACCESS_FINE_LOCATION, FINE_LOCATION_PERMISSION_REQUEST_CODE);
    }

    /** "Cross" is coarse location. */
    public boolean checkPermissionForCrossLocation() {
        return isGranted(Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    public void requestPermissionForCrossLocation() {
        request(Manifest.permission.ACCESS_COARSE_LOCATION, CROSS_LOCATION_PERMISSION_REQUEST_CODE);
    }

    /**
     * This is false both when the user refused and when the permission was never asked for.
     */
    private boolean isGranted(String permission) {
        return ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Asks for a single permission per prompt, and the call returns at once, before the user
     * answers.
     */
    private void request(String permission, int requestCode) {
        ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
    }
}
