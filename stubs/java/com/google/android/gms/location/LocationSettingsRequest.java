/*
 * Stand-in for Google Play services' LocationSettingsRequest (with its Builder): the location
 * requests whose settings are to be checked.
 */
package com.google.android.gms.location;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LocationSettingsRequest {
    final List<LocationRequest> requests;

    private LocationSettingsRequest(List<LocationRequest> requests) {
        this.requests = Collections.unmodifiableList(requests);
    }

    public static class Builder {
        private final List<LocationRequest> requests = new ArrayList<LocationRequest>();

        public Builder() {
        }

        public Builder addLocationRequest(LocationRequest request) {
            if (request != null)
                requests.add(request);
            return this;
        }

        public LocationSettingsRequest build() {
            return new LocationSettingsRequest(new ArrayList<LocationRequest>(requests));
        }
    }
}
