/*
 * Widget model whose updateData is empty, so it builds no children.
 */
package com.solberen.android.easyapp.modules.models;

import com.solberen.android.easyapp.base.models.EAWidget;

public class EALbKiloConverterModule extends EAWidget {
    @Override
    public void updateData() {

    }
}
