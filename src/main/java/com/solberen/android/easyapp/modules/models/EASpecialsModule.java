package com.solberen.android.easyapp.modules.models;

import com.solberen.android.easyapp.base.models.EAWidget;

/**
 * The Specials module's data: one EASpecialsModuleItem per trait. The page itself comes from the
 * widget config's "EASpecialsBaseUrl".
 */
public class EASpecialsModule extends EAWidget {
    /**
     * Traits become items here; the page URL is not read from them but from the widget config.
     */
    @Override
    public void updateData() {
        buildChildren(EASpecialsModuleItem.class);
    }
}
