/*
 * Gives the integrated-store base its three config lookup keys and EAMagentoStoreAPI as the
 * per-trait class.
 */
package com.solberen.android.easyapp.modules.models;

public class EAMagentoStoreModule extends EAIntegratedStoreModule {
    public EAMagentoStoreModule() {
        super("EAMagentoStoreBaseUrl2", "EAMagentoStoreFormatJS", "EAMagentoStoreSearchUrl", EAMagentoStoreAPI.class);
    }
}
