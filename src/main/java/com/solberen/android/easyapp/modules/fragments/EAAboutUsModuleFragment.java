package com.solberen.android.easyapp.modules.fragments;

import com.solberen.android.easyapp.base.fragments.EASingleSectionListViewFragment;
import com.solberen.android.easyapp.base.models.EAObject;

/**
 * The About module: a list of items about the business, each opening its detail page, with the
 * app's version below the list (EAListViewFragment shows it for this module's id, 14).
 */
public class EAAboutUsModuleFragment extends EASingleSectionListViewFragment {

    @Override
    public String toHTML(EAObject dataObject) {
        // The list and the detail page build the same HTML for an item.
        return EAAboutUsModuleWebViewFragment.aboutItemToHTML(dataObject);
    }
}
