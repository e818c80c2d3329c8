/*
 * Supplies map markers for a location finder list. A map menu item is added to the options menu,
 * wired to a listener built with the map view fragment class, and getMapMarkerObjects returns the
 * markers by walking each root of the current trait tree depth-first. Only location finder items
 * with a nonzero latitude or longitude are kept.
 */
package com.solberen.android.easyapp.modules.fragments;

import android.os.Bundle;
import android.view.Menu;

import com.solberen.android.easyapp.base.fragments.EASingleSectionListViewFragment;
import com.solberen.android.easyapp.base.menuitems.MapMenuItem;
import com.solberen.android.easyapp.base.models.EAObject;
import com.solberen.android.easyapp.modules.models.EALocationFinderItem;

import java.util.ArrayList;
import java.util.Collections;

public class EALocationFinderModuleFragment extends EASingleSectionListViewFragment
      implements MapMenuItem.MapMenuClickListener.MapMenuItemOnMenuItemClickHandler{

    MapMenuItem.MapMenuClickListener mapMenuClickListener = new
   MapMenuItem.MapMenuClickListener(this, EALocationFinderModuleMapViewFragment.class, this);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public String toHTML(EAObject dataObject){
        // No HTML is produced for location finder items.
        return null;
    }

    @Override
    public void addOptionsMenuItems(Menu menu, int color) {
        super.addOptionsMenuItems(menu,color);

        // The map item is added whatever the list holds; if no item has a position, the marker
        // list is empty.
        new MapMenuItem(color, getActivity(), mapMenuClickListener,menu);
    }

    /**
     * Recursion stops at a location finder item, so its children are never searched. Any other
     * object adds the matches from its children, in order.
     */
    private ArrayList<EALocationFinderItem> getLocationFinderItemsFromSubTree(EAObject root) {
        ArrayList<EALocationFinderItem> eaLocationFinderItems = new ArrayList<EALocationFinderItem>();
        if (root instanceof EALocationFinderItem) {
            EALocationFinderItem item = (EALocationFinderItem) root;
            // For example, latitude 0.0 with longitude 12.5 is kept, but 0.0 with 0.0 is dropped
            // as having no position.
            if((item.getLatitude()!=0.0)||(item.getLongitude()!=0.0)) {
                // create array list with only this object
                eaLocationFinderItems = new ArrayList<EALocationFinderItem>(Collections.singletonList(item));
            }
        } else {
            // is not a location finder item, collect successors
            for(EAObject successor : root.getChildren()) {
                eaLocationFinderItems.addAll(getLocationFinderItemsFromSubTree(successor));
            }
        }
        return eaLocationFinderItems;
    }

    private ArrayList<EALocationFinderItem> getCurrentAndSuccessorLocationItemsForMap() {
        ArrayList<EALocationFinderItem> eaLocationFinderItems = new ArrayList<EALocationFinderItem>();
        // A null tree gives an empty list rather than null.
        if (super.getCurrentTraitTree()!=null){
            for(EAObject eaTreeRootObject : getCurrentTraitTree() ) {
                eaLocationFinderItems.addAll(getLocationFinderItemsFromSubTree(eaTreeRootObject));
            }
        }
        return eaLocationFinderItems;
    }

    @Override
    public ArrayList<? extends EAObject> getMapMarkerObjects() {
        return getCurrentAndSuccessorLocationItemsForMap();
    }
}
