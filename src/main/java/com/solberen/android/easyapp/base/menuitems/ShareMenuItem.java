/*
 * Adds a Share action that hands a subject and a body text to the system share chooser. The
 * constructor adds the item only when the handler gives a non-empty subject and text, which it
 * checks through the listener's fields, so the handler must be set before the menu is built. On
 * click, the listener fills an ACTION_SEND intent and starts a chooser from the parent fragment's
 * activity.
 */
package com.solberen.android.easyapp.base.menuitems;

import android.content.Context;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;

import com.solberen.android.easyapp.R;
import com.solberen.android.easyapp.base.fragments.EAUIFragment;

public class ShareMenuItem extends EAOptionsMenuBaseItem {
    private static final String SHARE = "Share";
    
    private EAOptionsMenuItemIcon sIcon;
    
    public static class ShareMenuClickListener implements MenuItem.OnMenuItemClickListener {

        public ShareMenuClickListener(ShareMenuItemOnMenuItemClickHandler handler,
                EAUIFragment parent) {
            mHandler = handler;
            mParent = parent;
        }
        
        public interface ShareMenuItemOnMenuItemClickHandler {
            public String getSubjectEmail();
            public String getSubjectText();
        }
        

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            Intent share = new Intent(Intent.ACTION_SEND);
            // The text/html MIME type limits the chooser to apps that accept that type.
            share.setType("text/html");
            // getSubjectEmail becomes the message subject and getSubjectText becomes the body.
            share.putExtra(Intent.EXTRA_SUBJECT, mHandler.getSubjectEmail());
            share.putExtra(Intent.EXTRA_TEXT, mHandler.getSubjectText());
            // Wrapping the intent in a chooser shows the app picker, titled "Share", on every
            // click, even if the user has set a default app.
            mParent.getActivity().startActivity(Intent.createChooser(share, SHARE));
            return true;
        }
        
        private ShareMenuItemOnMenuItemClickHandler mHandler;
        private EAUIFragment mParent;
    }
    

    public ShareMenuItem(int backgroundColor, Context context,
            ShareMenuClickListener clickHandler, Menu menu) {
        sIcon = new EAOptionsMenuItemIcon(context,
                R.drawable.icon_social_share_dark,
                R.drawable.icon_social_share_light);
        
        if (isValidForDisplay(clickHandler)) {
            MenuItem item = menu.add(Menu.NONE, Menu.NONE, Menu.NONE, SHARE);
            item.setIcon(sIcon.getIconAgainstIcon(backgroundColor));
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            item.setOnMenuItemClickListener(clickHandler);
        }
    }
    
    private static boolean isValidForDisplay(ShareMenuClickListener clickHandler) {
        // Both values must be non-null and non-empty. For example, subject "Hi" with text "" hides
        // the item, and a null subject stops the check before length() is called.
        return clickHandler.mHandler.getSubjectEmail() != null
                && clickHandler.mHandler.getSubjectEmail().length() > 0
                && clickHandler.mHandler.getSubjectText() != null
                && clickHandler.mHandler.getSubjectText().length() > 0;
    }
}
