// Stand-in for the Shopify mobile Buy SDK 2.x, written for this project. It replaces both the SDK
// and the shop's server: BuyClient talks to an in-process shop (ShopServer) whose products come
// from stubs/data/shopify-shop.json.
package com.shopify.buy.dataprovider;

/**
 * Builds a BuyClient for a shop domain. build() reads the shop's data the first time it is called
 * (system property shopify.data, else stubs/data/shopify-shop.json in the working directory).
 */
public final class BuyClientBuilder {

    private String mShopDomain;

    public BuyClientBuilder shopDomain(String shopDomain) {
        mShopDomain = shopDomain;
        return this;
    }

    // The in-process shop needs no credentials: the API key, app id and application name are
    // accepted and not used.
    public BuyClientBuilder apiKey(String apiKey) {
        return this;
    }

    public BuyClientBuilder appId(String appId) {
        return this;
    }

    public BuyClientBuilder applicationName(String applicationName) {
        return this;
    }

    /**
     * @throws IllegalStateException without a shop domain, or when the shop data can't be read
     */
    public BuyClient build() {
        if (mShopDomain == null || mShopDomain.isEmpty()) {
            throw new IllegalStateException("BuyClientBuilder: shopDomain is required");
        }
        ShopServer.load();
        return new ShopBuyClient(mShopDomain);
    }
}
