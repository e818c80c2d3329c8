/*
 * Shows a Google map with one marker per object of a parcelled list. onCreate reads the list from
 * saved state or the arguments, and onCreateView creates the MapView and requests the map
 * asynchronously. onMapReady then places a marker at the latitude and longitude the subclass reads
 * from each object, titled with its name. The lifecycle methods pass their events on to the
 * MapView, and onSaveInstanceState stores the list so a recreated fragment rebuilds the same
 * markers.
 */
package com.solberen.android.easyapp.base.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.solberen.android.easyapp.R;
import com.solberen.android.easyapp.base.models.EAObject;

import java.util.ArrayList;

/**
 * A map with one marker per object of the "data" argument (the list MapMenuItem hands over):
 * titled with the object's name, placed at the position the subclass reads from the object.
 */
public abstract class EAMapViewFragment extends EAUIFragment implements OnMapReadyCallback {

    protected ArrayList<EAObject> mMarkerObjects;
    private MapView mMapView;

    /**
     * The latitude of the marker for dataObject.
     */
    protected abstract double getLatitude(EAObject dataObject);

    /**
     * The longitude of the marker for dataObject.
     */
    protected abstract double getLongitude(EAObject dataObject);

    @Override
    public int getLayoutId() {
        return R.layout.map_view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state takes priority over the arguments, since it holds what onSaveInstanceState
        // wrote for this fragment.
        Bundle state = savedInstanceState != null ? savedInstanceState : getArguments();
        mMarkerObjects = state.<EAObject>getParcelableArrayList(PARCEL_DATA);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        mMapView = (MapView) view.findViewById(R.id.map_view);
        // The MapView gets onCreate with the same saved state before getMapAsync is called.
        mMapView.onCreate(savedInstanceState);
        mMapView.getMapAsync(this);
        return view;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // With no list, the map is shown without any markers.
        if (mMarkerObjects == null) {
            return;
        }
        for (EAObject markerObject : mMarkerObjects) {
            googleMap.addMarker(new MarkerOptions()
                    .position(new LatLng(getLatitude(markerObject), getLongitude(markerObject)))
                    .title(markerObject.getObjectName()));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        mMapView.onResume();
    }

    @Override
    public void onPause() {
        // The map is paused before the fragment, the reverse of the order in onResume.
        mMapView.onPause();
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // The map is destroyed together with the view, since onCreateView creates a new MapView
        // each time.
        mMapView.onDestroy();
        super.onDestroyView();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (mMapView != null) {
            mMapView.onLowMemory();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelableArrayList(PARCEL_DATA, mMarkerObjects);
    }
}
