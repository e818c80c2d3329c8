package com.solberen.android.easyapp.modules.fragments;

import android.os.Bundle;

import com.solberen.android.easyapp.base.fragments.EAChildWebViewFragment;
import com.solberen.android.easyapp.base.models.EAObject;
import com.solberen.android.easyapp.modules.models.EAMessagesItem;

/**
 * A subclass of EAChildWebViewFragment class that defines the Messages Module Detail WebView Fragment.
 * It displays detailed view for Messages module.
 */
public class EAMessagesModuleWebViewFragment extends EAChildWebViewFragment {

    /*
     *  ------------------------------------  EAChildWebViewFragment  -----------------------------------------------------
     */

    /**
     * Initializes the fragment.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Same app ID check as the list fragment, but here removeHamburgerMenuItem receives true
        // instead of false.
        if (mParentActivity.getPhysicalAppID().equals("2669")) {
            // app ID 2669 hides the hamburger menu
            mParentActivity.removeHamburgerMenuItem(true);
        }
    }

    /**
     * Saves the fragment instance.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /*
     *  ----------------------------------------------------------  EAWebViewFragment  -----------------------------------------------------
     */

    /**
     * Formats the given message item into an HTML snippet.
     */
    @Override
    public String toHTML(EAObject dataObject) {
        // Detail items must be EAMessagesItem; any other EAObject throws ClassCastException.
        EAMessagesItem message = (EAMessagesItem)dataObject;
        StringBuffer htmlBuffer = new StringBuffer();

        // Produces the same markup as the list fragment. For example, name "Hi" and description
        // "Text" give "<h1>Hi</h1><p>Text</p>".
        if (message.getObjectName() != null && message.getObjectName().length() > 0) {
            htmlBuffer.append("<h1>");
            htmlBuffer.append(message.getObjectName());
            htmlBuffer.append("</h1><p>");
        }

        if (message.getObjectDescription() != null && message.getObjectDescription().length() > 0) {
            htmlBuffer.append(message.getObjectDescription());
            htmlBuffer.append("</p>");
        }

        // An empty string is returned when both name and description are null or empty.
        return htmlBuffer.toString();
    }

}
