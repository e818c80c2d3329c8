// Stand-in for Google Maps (com.google.android.gms.maps), written for this project: the Maps SDK
// is not served by the package registries this build uses.
package com.google.android.gms.maps;

/**
 * Called with the map once the MapView has one.
 */
public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
