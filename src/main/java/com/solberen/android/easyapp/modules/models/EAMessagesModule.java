package com.solberen.android.easyapp.modules.models;

import com.solberen.android.easyapp.base.models.EAWidget;

/**
 * The Messages module's data: one EAMessagesItem per trait.
 */
public class EAMessagesModule extends EAWidget {

    /**
     * Each trait becomes an EAMessagesItem, which adds nothing to EAObject.
     */
    @Override
    public void updateData() {
        buildChildren(EAMessagesItem.class);
    }
}
