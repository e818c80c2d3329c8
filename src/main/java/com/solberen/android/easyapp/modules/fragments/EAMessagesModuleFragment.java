package com.solberen.android.easyapp.modules.fragments;

import android.os.Bundle;

import com.solberen.android.easyapp.base.fragments.EASingleSectionListViewFragment;
import com.solberen.android.easyapp.base.models.EAObject;
import com.solberen.android.easyapp.modules.models.EAMessagesItem;

/**
 * A subclass of EASingleSectionListViewFragment class, that defines the Messages module fragment.
 * It provides an abstraction layer for application specifics.
 * It lists a collection of Messages, and sets up the toolbar.
 */
public class EAMessagesModuleFragment extends EASingleSectionListViewFragment {

    /*
     *  ------------------------------------  EASingleSectionListViewFragment  -----------------------------------------------------
     */

    /**
     * Initializes the fragment. Overridden to disable module network cache.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the flag is already in place while the base class
        // initializes.
        mModuleNetworkCacheEnabled = false;
        super.onCreate(savedInstanceState);

        if (mParentActivity.getPhysicalAppID().equals("2669")) {
            // app ID 2669 hides the hamburger menu and the arrow icon on top left
            mParentActivity.removeHamburgerMenuItem(false);
            mParentActivity.homeButtonHideArrow();
        }
    }

    /**
     * Saves the fragment instance.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Handles back button pressed. Overridden to hide hamburger menu icon and arrow button on top left.
     */
    @Override
    public boolean onBackButtonPressed() {
        // Uses the same app ID check as onCreate, so the toolbar is hidden again when returning to
        // this list.
        if (mParentActivity.getPhysicalAppID().equals("2669")) {
            // app ID 2669 hides the hamburger menu and the arrow icon on top left
            mParentActivity.removeHamburgerMenuItem(false);
            mParentActivity.homeButtonHideArrow();
            // Returning true reports the press as handled, and the default back handling is
            // skipped for this app.
            return true;
        }
        // the result of the default handling is not passed on
        super.onBackButtonPressed();
        // Every other app always gets false here, even after the default handling has run.
        return false;
    }

    /**
     * Formats the given message item into an HTML snippet.
     */
    @Override
    public String toHTML(EAObject dataObject) {
        // The cast assumes the list holds only EAMessagesItem objects; any other type throws
        // ClassCastException.
        EAMessagesItem message = (EAMessagesItem)dataObject;
        StringBuffer htmlBuffer = new StringBuffer();

        // A null or empty name adds no heading. For example, name "Hi" and description "Text" give
        // "<h1>Hi</h1><p>Text</p>".
        if (message.getObjectName() != null && message.getObjectName().length() > 0) {
            htmlBuffer.append("<h1>");
            htmlBuffer.append(message.getObjectName());
            htmlBuffer.append("</h1><p>");
        }

        if (message.getObjectDescription() != null && message.getObjectDescription().length() > 0) {
            htmlBuffer.append(message.getObjectDescription());
            htmlBuffer.append("</p>");
        }

        // If both fields are null or empty, the result is an empty string.
        return htmlBuffer.toString();
    }

}
