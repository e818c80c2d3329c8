/*
 * Uses the same config keys and API class as EAShopifyStoreModule for its URL and format lookups.
 * Its empty updateData builds no child objects.
 */
package com.solberen.android.easyapp.modules.models;

public class EAMoreModule extends EAIntegratedStoreModule {
        public EAMoreModule() {
            super("EAShopifyStoreBaseUrl2", "EAShopifyFormatJS", "EAShopifyStoreSearchUrl", EAShopifyStoreAPI.class);
        }

        @Override
        public void updateData() {
            // Do nothing.
        }
}
