/*
 * Configures the integrated-store base with its three config lookup keys and EA3dcartStoreAPI as
 * the class built once per trait.
 */
package com.solberen.android.easyapp.modules.models;

public class EA3dcartStoreModule extends EAIntegratedStoreModule {
    public EA3dcartStoreModule() { super("EA3dcartStoreBaseUrl2", "EA3dcartFormatJS", "EA3dcartStoreSearchUrl", EA3dcartStoreAPI.class); }
}
