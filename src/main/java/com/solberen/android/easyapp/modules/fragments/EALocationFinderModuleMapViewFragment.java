package com.solberen.android.easyapp.modules.fragments;

import com.solberen.android.easyapp.base.fragments.EAMapViewFragment;
import com.solberen.android.easyapp.base.models.EAObject;
import com.solberen.android.easyapp.modules.models.EALocationFinderItem;

/**
 * The map of the Location Finder module: one marker per location under the level the list shows,
 * opened by its "Map" menu item.
 */
public class EALocationFinderModuleMapViewFragment extends EAMapViewFragment {

    /**
     * Every data object given to this map must be an EALocationFinderItem; the cast throws
     * ClassCastException for anything else.
     */
    @Override
    protected double getLatitude(EAObject dataObject) {
        return ((EALocationFinderItem) dataObject).getLatitude();
    }

    @Override
    protected double getLongitude(EAObject dataObject) {
        return ((EALocationFinderItem) dataObject).getLongitude();
    }
}
