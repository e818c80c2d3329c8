// Stand-in for Google Play services location, written for this project: there is no location
// hardware here, so the fused provider hands out the location it was last given through
// setMockLocation, to getLastLocation and to every registered listener.
package com.google.android.gms.location;

import android.location.Location;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Entry point of the location APIs.
 */
public final class LocationServices {

    public static final Api API = new Api("LocationServices.API");

    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

    private LocationServices() {
    }

    /**
     * The fused location provider.
     */
    public static final class FusedLocationProviderApi {

        private Location mLastLocation;
        private final Map<LocationListener, GoogleApiClient> mListeners = new LinkedHashMap<>();

        public Location getLastLocation(GoogleApiClient client) {
            return mLastLocation;
        }

        /**
         * Ignores the request: listeners hear only setMockLocation, not the library's
         * interval-driven updates.
         */
        public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener) {
            mListeners.put(listener, client);
        }

        /**
         * Sets the device's position and reports it to the listeners of connected clients.
         */
        public void setMockLocation(GoogleApiClient client, Location location) {
            mLastLocation = location;
            for (Map.Entry<LocationListener, GoogleApiClient> entry : new ArrayList<>(mListeners.entrySet())) {
                if (entry.getValue().isConnected()) {
                    entry.getKey().onLocationChanged(location);
                } else {
                    mListeners.remove(entry.getKey());
                }
            }
        }
    }
}
