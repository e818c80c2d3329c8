package com.solberen.android.easyapp.modules.fragments;

import com.solberen.android.easyapp.modules.fragments.superfragments.EAIntegratedStoreModuleFragment;

/**
 * Integrated store fragment for the "magento" store type.
 */
public class EAMagentoStoreModuleFragment extends EAIntegratedStoreModuleFragment {

    /**
     * A public no-argument constructor lets Android recreate the fragment; the store type is fixed
     * here instead of coming from arguments.
     */
    public EAMagentoStoreModuleFragment() {
        // Passes the store type to the integrated store base class.
        super("magento");
    }
}
