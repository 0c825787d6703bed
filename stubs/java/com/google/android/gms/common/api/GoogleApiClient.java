/*
 * Stand-in for Google Play services' GoogleApiClient (the device's Play services are not here):
 * the client utils.GPS hands to the location settings check.
 */
package com.google.android.gms.common.api;

public abstract class GoogleApiClient {
}
