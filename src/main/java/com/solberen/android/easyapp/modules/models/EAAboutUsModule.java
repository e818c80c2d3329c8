package com.solberen.android.easyapp.modules.models;

import com.solberen.android.easyapp.base.models.EAObject;
import com.solberen.android.easyapp.base.models.EAWidget;

/**
 * The About module's data: one plain list item (name, description, thumbnail) per trait.
 */
public class EAAboutUsModule extends EAWidget {

    /**
     * Each trait becomes a plain EAObject; no About-specific attributes are read.
     */
    @Override
    public void updateData() {
        buildChildren(EAObject.class);
    }
}
