package com.solberen.android.easyapp.modules.fragments;

import com.solberen.android.easyapp.modules.fragments.superfragments.EAStorePageFragment;

/**
 * A store's web cart ("mCartUrl"), opened by the cart menu item of a store tab or store page.
 * Checking out happens in this page; the order-confirmation page it reaches is reported to the
 * activity's e-commerce tracking (see EAStorePageFragment).
 */
public class EABigcommerceStoreCartModuleFragment extends EAStorePageFragment {

    public EABigcommerceStoreCartModuleFragment() {
        super("mCartUrl");
    }
}
