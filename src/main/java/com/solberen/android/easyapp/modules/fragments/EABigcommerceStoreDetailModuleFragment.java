package com.solberen.android.easyapp.modules.fragments;

import android.view.Menu;

import com.solberen.android.easyapp.modules.fragments.superfragments.EAStorePageFragment;

/**
 * A store's product page ("mProductDetailUrl"), opened from any integrated store tab for a link
 * outside the store's own pages. Links stay in this page; the toolbar offers the store's cart.
 */
public class EABigcommerceStoreDetailModuleFragment extends EAStorePageFragment {

    public EABigcommerceStoreDetailModuleFragment() {
        super("mProductDetailUrl");
    }

    @Override
    public void addOptionsMenuItems(Menu menu, int calculatedNavigationBarColor) {
        super.addOptionsMenuItems(menu, calculatedNavigationBarColor);
        addCartMenuItem(menu, calculatedNavigationBarColor);
    }
}
