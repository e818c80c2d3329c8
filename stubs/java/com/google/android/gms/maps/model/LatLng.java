// Stand-in for Google Maps (com.google.android.gms.maps), written for this project: the Maps SDK
// is not served by the package registries this build uses.
package com.google.android.gms.maps.model;

/**
 * A position in degrees.
 */
public final class LatLng {

    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        // Kept as given; the real LatLng clamps latitude to -90..90 and wraps longitude into
        // -180..180.
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
