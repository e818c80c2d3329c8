// Stand-in for Google Maps (com.google.android.gms.maps), written for this project: the Maps SDK
// is not served by the package registries this build uses.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

/**
 * The map of one MapView; the markers added to it are kept and shown by that view.
 */
public final class GoogleMap {

    private final MapView mMapView;

    GoogleMap(MapView mapView) {
        mMapView = mapView;
    }

    /**
     * Any thread works here; the real map throws off the UI thread.
     */
    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options.getPosition(), options.getTitle());
        mMapView.addMarker(marker);
        return marker;
    }
}
