/*
 * Adds a Map action that opens a map fragment showing marker objects supplied by a handler. The
 * constructor calls isValidForDisplay, which reads the listener's handler and parent, so both must
 * be set first. The item is added only when the handler returns a non-empty list and Google Play
 * services is reported installed. On click, the listener packs the markers into a new Bundle and
 * asks the hosting activity, cast to EABaseActivityInterface, to load the fragment class given at
 * construction.
 */
package com.solberen.android.easyapp.base.menuitems;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.solberen.android.easyapp.R;
import com.solberen.android.easyapp.base.fragments.EAUIFragment;
import com.solberen.android.easyapp.base.interfaces.EABaseActivityInterface;
import com.solberen.android.easyapp.base.models.EAObject;
import com.solberen.android.easyapp.base.utilities.general.EAUtils;

import java.util.ArrayList;

public class MapMenuItem extends EAOptionsMenuBaseItem {
    private static final String TITLE = "Map";
    
    private EAOptionsMenuItemIcon sIcon;
    
    public static class MapMenuClickListener implements MenuItem.OnMenuItemClickListener {

        /**
         * map is the fragment class to open; only its name is passed on, so the activity creates
         * the fragment by class name.
         */
        public MapMenuClickListener(MapMenuItemOnMenuItemClickHandler handler, Class map,
                EAUIFragment parent) {
            mHandler = handler;
            mMap = map;
            mParent = parent;
        }
        
        public interface MapMenuItemOnMenuItemClickHandler {
            public ArrayList<? extends EAObject> getMapMarkerObjects();
        }
        

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            Bundle args = new Bundle();
            // The markers are stored under "data" as a parcelable list, which requires EAObject to
            // be Parcelable.
            args.putParcelableArrayList("data", mHandler.getMapMarkerObjects());
            args.putString("fragmentPath", args.getString("fragmentPath")
                    + "/MapView");
            // The cast and the load both sit inside the try. An activity that does not implement
            // the interface, or a fragment that fails to load, is logged instead of crashing, and
            // the click is still reported as handled.
            try {
                ((EABaseActivityInterface) mParent.getActivity()).loadFragment(mParent,
                        mMap.getName(), null, args, 0, 0, true);
            } catch (Exception e) {
                Log.e("EA_LOGGING", "Could not create MapView Fragment with class path"
                        + args.getString("fragmentPath") + "/MapView");
            }
            return true;
        }
        
        private MapMenuItemOnMenuItemClickHandler mHandler;
        private Class mMap;
        private EAUIFragment mParent;
    }
    

    public MapMenuItem(int backgroundColor, Context context,
            MapMenuClickListener clickHandler, Menu menu) {
        sIcon = new EAOptionsMenuItemIcon(context,
                R.drawable.icon_location_map_dark,
                R.drawable.icon_location_map_light);
        
        if (isValidForDisplay(clickHandler)) {
            MenuItem item = menu.add(Menu.NONE, Menu.NONE, Menu.NONE, TITLE);
            item.setIcon(sIcon.getIconAgainstIcon(backgroundColor));
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            item.setOnMenuItemClickListener(clickHandler);
        }
    }
    
    private static boolean isValidForDisplay(MapMenuClickListener clickHandler) {

        // getMapMarkerObjects may be called twice, so it should return the same list each time. A
        // null list stops the check before size() is called, and an empty list hides the item.
        return clickHandler.mHandler.getMapMarkerObjects() != null
                && clickHandler.mHandler.getMapMarkerObjects().size() > 0
                && EAUtils.isGooglePlayServicesInstalled(clickHandler.mParent.getActivity());
    }
}
