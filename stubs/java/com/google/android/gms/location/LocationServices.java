// Stand-in for Google Play services location, written for this project: there is no location
// hardware here, so the fused provider hands out the location it was last given through
// setMockLocation, to getLastLocation and to every registered listener.
package com.google.android.gms.location;

import android.location.Location;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.List;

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
        private final List<LocationListener> mListeners = new ArrayList<>();

        public Location getLastLocation(GoogleApiClient client) {
            return mLastLocation;
        }

        public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener) {
            if (!mListeners.contains(listener)) {
                mListeners.add(listener);
            }
        }

        public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
            mListeners.remove(listener);
        }

        /**
         * Sets the device's position and reports it to the listeners.
         */
        public void setMockLocation(GoogleApiClient client, Location location) {
            mLastLocation = location;
            for (LocationListener listener : new ArrayList<>(mListeners)) {
                listener.onLocationChanged(location);
            }
        }
    }
}
