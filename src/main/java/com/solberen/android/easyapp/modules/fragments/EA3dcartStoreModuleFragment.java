package com.solberen.android.easyapp.modules.fragments;

import com.solberen.android.easyapp.modules.fragments.superfragments.EAIntegratedStoreModuleFragment;

/**
 * Integrated store fragment for the "3dcart" store type.
 */
public class EA3dcartStoreModuleFragment extends EAIntegratedStoreModuleFragment {

    /**
     * Fragments are re-created through their public no-argument constructor, so the store type is
     * fixed here rather than passed in.
     */
    public EA3dcartStoreModuleFragment() {
        // Passes the store type to the integrated store base class.
        super("3dcart");
    }
}
