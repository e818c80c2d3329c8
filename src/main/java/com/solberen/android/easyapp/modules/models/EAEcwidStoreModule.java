/*
 * Supplies the integrated-store base with its config lookup keys and EAEcwidStoreAPI as the
 * per-trait class.
 */
package com.solberen.android.easyapp.modules.models;

public class EAEcwidStoreModule extends EAIntegratedStoreModule {
    public EAEcwidStoreModule() {
        super("EAEcwidStoreBaseUrl2", "EAEcwidStoreFormatJS", "EAEcwidStoreSearchUrl", EAEcwidStoreAPI.class);
    }
}
