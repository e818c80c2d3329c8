package com.solberen.android.easyapp.modules.models;

import com.solberen.android.easyapp.base.models.EAWidget;

/**
 * The Settings module's data: one EASettingsItem per trait; the screen uses the first.
 */
public class EASettingsModule extends EAWidget {
    /**
     * Every trait is built, although the screen reads only the first.
     */
    @Override
    public void updateData() {
        buildChildren(EASettingsItem.class);
    }
}
