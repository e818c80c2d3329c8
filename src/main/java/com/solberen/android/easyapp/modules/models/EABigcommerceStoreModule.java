/*
 * Passes the integrated-store base its three config lookup keys and EABigcommerceStoreAPI, which
 * is instantiated once per trait.
 */
package com.solberen.android.easyapp.modules.models;

public class EABigcommerceStoreModule extends EAIntegratedStoreModule {
    public EABigcommerceStoreModule() {
        super("EAStoreBaseUrl2", "EABigcommerceFormatJS", "EABigcommerceSearchUrl", EABigcommerceStoreAPI.class);
    }
}
