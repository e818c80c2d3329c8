/*
 * Adds a text-only Done action to a menu. It is always shown in the action bar and wired to the
 * given click listener.
 */
package com.solberen.android.easyapp.base.menuitems;

import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;

import com.solberen.android.easyapp.base.fragments.EAUIFragment;

public class EADoneMenuItem extends EAOptionsMenuBaseItem {
    private static final String TITLE = "Done";
    
    private EAOptionsMenuItemIcon sIcon;
    
    public static class EADoneMenuItemClickListener implements MenuItem.OnMenuItemClickListener {

        public interface EADoneMenuItemClickHandler {
            
        }

        public EADoneMenuItemClickListener(EADoneMenuItemClickHandler handler,
                EAUIFragment parent) {
        }

        @Override
        public boolean onMenuItemClick(MenuItem item) {

            // Returning true tells the menu the click was handled, so it is not passed on to the
            // activity's onOptionsItemSelected.
            return true;
        }
    }
    

    public EADoneMenuItem(int luminance, Context context,
            EADoneMenuItemClickListener clickHandler, Menu menu) {
        // No icon is set, so the action bar shows the TITLE text.
        MenuItem item = menu.add(Menu.NONE, Menu.NONE, Menu.NONE, TITLE);
        item.setTitle(TITLE);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        item.setOnMenuItemClickListener(clickHandler);
    }
}
