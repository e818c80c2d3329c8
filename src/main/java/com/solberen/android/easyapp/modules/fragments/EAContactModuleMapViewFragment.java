package com.solberen.android.easyapp.modules.fragments;

import com.solberen.android.easyapp.base.fragments.EAMapViewFragment;
import com.solberen.android.easyapp.base.models.EAObject;
import com.solberen.android.easyapp.modules.models.EAContactItem;

/**
 * The map of the Contact module: one marker per contact, opened by its "Map" menu item.
 */
public class EAContactModuleMapViewFragment extends EAMapViewFragment {

    /**
     * Every data object given to this map must be an EAContactItem; the cast throws
     * ClassCastException for anything else.
     */
    @Override
    protected double getLatitude(EAObject dataObject) {
        return ((EAContactItem) dataObject).getLatitude();
    }

    @Override
    protected double getLongitude(EAObject dataObject) {
        return ((EAContactItem) dataObject).getLongitude();
    }
}
