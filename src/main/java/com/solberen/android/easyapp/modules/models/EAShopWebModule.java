package com.solberen.android.easyapp.modules.models;

import com.solberen.android.easyapp.base.models.EAObject;
import com.solberen.android.easyapp.base.models.EAWidget;

/**
 * The ShopWeb module's data: a list of shop pages, one EAObject leaf per trait, whose
 * description is the URL EAShopWebModuleWebViewFragment loads.
 */
public class EAShopWebModule extends EAWidget {
    /**
     * Plain EAObject leaves: each page's URL is its description, so no subclass is needed.
     */
    @Override
    public void updateData() {
        buildChildren(EAObject.class);
    }
}
