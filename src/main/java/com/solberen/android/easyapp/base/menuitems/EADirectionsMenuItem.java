/*
 * Adds an always-visible Directions action that opens a map app at coordinates supplied by a
 * handler. The constructor calls isValidForDisplay, which reads the listener's handler and parent
 * fragment, so both must be set before the menu is built. The item is left out when no maps app is
 * reported installed or when either coordinate is the string "0.0". On click, the listener builds
 * a geo: URI and starts it from the parent fragment's activity.
 */
package com.solberen.android.easyapp.base.menuitems;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.Menu;
import android.view.MenuItem;

import com.solberen.android.easyapp.R;
import com.solberen.android.easyapp.base.fragments.EAUIFragment;
import com.solberen.android.easyapp.base.utilities.general.EAUtils;

public class EADirectionsMenuItem extends EAOptionsMenuBaseItem {
    private static final String TITLE = "Directions";
    /**
     * This is compared as text, ignoring case, so only the exact string "0.0" is rejected; "0" or
     * "0.00" would still pass.
     */
    private static final String INVALID_LAT_LNG = "0.0";
    
    private EAOptionsMenuItemIcon sIcon;
    
    public static class DirectionsMenuClickListener implements MenuItem.OnMenuItemClickListener {

        public DirectionsMenuClickListener(DirectionsMenuItemOnMenuItemClickHandler handler,
                EAUIFragment parent) {
            mHandler = handler;
            mParent = parent;
        }

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            // For example, latitude "41.88" and longitude "-87.63" give geo:0,0?q=41.88,-87.63,
            // which asks the map app to search for that point.
            String uri = "geo:0,0?q=" + mHandler.getLatitude() + "," + mHandler.getLongitude();
            Uri gmmIntentUri = Uri.parse(uri);

            Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
            mParent.getActivity().startActivity(mapIntent);
            
            return true;
        }
        
        public interface DirectionsMenuItemOnMenuItemClickHandler {
            public String getLatitude();
            public String getLongitude();
        }
        private DirectionsMenuItemOnMenuItemClickHandler mHandler;
        private EAUIFragment mParent;
    }
    

    public EADirectionsMenuItem(int backgroundColor, Context context,
            DirectionsMenuClickListener clickHandler, Menu menu) {
        sIcon = new EAOptionsMenuItemIcon(context,
                R.drawable.icon_location_directions_dark,
                R.drawable.icon_location_directions_light);
        
        if (isValidForDisplay(clickHandler)) {
            MenuItem item = menu.add(Menu.NONE, Menu.NONE, Menu.NONE, TITLE);
            item.setIcon(sIcon.getIconAgainstIcon(backgroundColor));
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            item.setOnMenuItemClickListener(clickHandler);
        }
    }
    
    private boolean isValidForDisplay(DirectionsMenuClickListener clickHandler) {
        // Reads the listener's private fields directly, which works because the listener is nested
        // in this class. A null latitude or longitude throws here, before the item is added.
        return EAUtils.isGoogleMapsInstalled(clickHandler.mParent.getActivity()) &&
                !clickHandler.mHandler.getLatitude().equalsIgnoreCase(INVALID_LAT_LNG) &&
                !clickHandler.mHandler.getLongitude().equalsIgnoreCase(INVALID_LAT_LNG);
    }
}
