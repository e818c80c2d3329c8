package com.solberen.android.easyapp.modules.fragments;

import com.solberen.android.easyapp.base.fragments.EASingleSectionListViewFragment;
import com.solberen.android.easyapp.base.models.EAObject;

/**
 * The Mavn module's list of pages; a tapped page opens in EAMavnModuleWebViewFragment.
 */
public class EAMavnModuleFragment extends EASingleSectionListViewFragment {

    /**
     * A list of one page shows its name and a link to it.
     */
    @Override
    public String toHTML(EAObject dataObject) {
        // The description serves as both the link target and the link text. A null name or
        // description shows as "null".
        return "<h1>" + dataObject.getObjectName() + "</h1><p><a href=\"" + dataObject.getObjectDescription()
                + "\">" + dataObject.getObjectDescription() + "</a></p>";
    }
}
