package com.solberen.android.easyapp.modules.models;

import com.solberen.android.easyapp.base.models.EAWidget;

/**
 * The Contact module's data: one EAContactItem per trait.
 */
public class EAContactModule extends EAWidget {

    /**
     * Each trait becomes an EAContactItem, which reads its own contact attributes.
     */
    @Override
    public void updateData() {
        buildChildren(EAContactItem.class);
    }
}
