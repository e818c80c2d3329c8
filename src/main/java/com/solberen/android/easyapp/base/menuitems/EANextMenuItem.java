/*
 * Adds a text-only "Next >" action to a menu, always shown in the action bar and wired to the
 * given listener. No icon is set, so the title text is what appears.
 */
package com.solberen.android.easyapp.base.menuitems;

import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;

import com.solberen.android.easyapp.base.fragments.EAUIFragment;

public class EANextMenuItem extends EAOptionsMenuBaseItem {
    private static final String TITLE = "Next >";
    
    private EAOptionsMenuItemIcon sIcon;
    
    public static class EANextMenuItemClickListener implements MenuItem.OnMenuItemClickListener {

        public interface EANextMenuItemClickHandler {
            
        }

        public EANextMenuItemClickListener(EANextMenuItemClickHandler handler,
                EAUIFragment parent) {
        }

        @Override
        public boolean onMenuItemClick(MenuItem item) {

            // Returning true marks the click as handled, so the activity's onOptionsItemSelected
            // is not called for it.
            return true;
        }
    }
    

    public EANextMenuItem(int luminance, Context context,
            EANextMenuItemClickListener clickHandler, Menu menu) {
        // Id, group and order are all Menu.NONE, so the item has no distinct id to look it up by
        // and takes its place by insertion order.
        MenuItem item = menu.add(Menu.NONE, Menu.NONE, Menu.NONE, TITLE);
        item.setTitle(TITLE);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        item.setOnMenuItemClickListener(clickHandler);
    }
}
