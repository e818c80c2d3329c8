/*
 * Adds an always-visible action with a caller-given title. Its icon is the one
 * EAOptionsMenuItemIcon picks from the dark and light drawables for the background color, and
 * clicks go straight to the supplied listener.
 */
package com.solberen.android.easyapp.base.menuitems;

import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;

public class WebLinkMenuItem extends EAOptionsMenuBaseItem {
    
    public WebLinkMenuItem(int backgroundColor, Context context, int iconDark, int iconLight,
            String title, MenuItem.OnMenuItemClickListener onMenuItemClickListener, Menu menu) {
        MenuItem item = menu.add(Menu.NONE, Menu.NONE, Menu.NONE, title);
        item.setIcon(new EAOptionsMenuItemIcon(context, iconDark,
                iconLight).getIconAgainstIcon(backgroundColor));
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        item.setOnMenuItemClickListener(onMenuItemClickListener);
    }
}
