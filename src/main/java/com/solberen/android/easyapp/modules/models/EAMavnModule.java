package com.solberen.android.easyapp.modules.models;

import com.solberen.android.easyapp.base.models.EAObject;
import com.solberen.android.easyapp.base.models.EAWidget;

/**
 * The Mavn module's data: a list of pages, one EAObject leaf per trait, whose description is the
 * URL EAMavnModuleWebViewFragment loads.
 */
public class EAMavnModule extends EAWidget {
    /**
     * Plain EAObject leaves, since the page URL needs no field beyond the description.
     */
    @Override
    public void updateData() {
        buildChildren(EAObject.class);
    }
}
