package com.solberen.android.easyapp.modules.fragments;

import com.solberen.android.easyapp.modules.fragments.superfragments.EAIntegratedStoreModuleFragment;

/**
 * Integrated store fragment for the "bigcommerce" store type.
 */
public class EABigcommerceStoreModuleFragment extends EAIntegratedStoreModuleFragment {

    public EABigcommerceStoreModuleFragment() {
        // Passes the store type to the integrated store base class.
        super("bigcommerce");
    }
}
