// Stand-in for Google Maps (com.google.android.gms.maps), written for this project: the Maps SDK
// is not served by the package registries this build uses.
package com.google.android.gms.maps.model;

/**
 * What a marker to be added shows: its position and title.
 */
public final class MarkerOptions {

    private LatLng mPosition;
    private String mTitle;

    public MarkerOptions position(LatLng position) {
        mPosition = position;
        return this;
    }

    public MarkerOptions title(String title) {
        mTitle = title;
        return this;
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public String getTitle() {
        return mTitle;
    }
}
