/*
 * Stand-in for Google Play services' LocationRequest: the request utils.GPS keeps and adds to the
 * location settings request.
 */
package com.google.android.gms.location;

public class LocationRequest {
}
