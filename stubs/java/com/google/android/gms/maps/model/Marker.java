// Stand-in for Google Maps (com.google.android.gms.maps), written for this project: the Maps SDK
// is not served by the package registries this build uses.
package com.google.android.gms.maps.model;

/**
 * A marker on a map.
 */
public final class Marker {

    private final LatLng mPosition;
    private final String mTitle;

    public Marker(LatLng position, String title) {
        mPosition = position;
        mTitle = title;
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public String getTitle() {
        return mTitle;
    }
}
