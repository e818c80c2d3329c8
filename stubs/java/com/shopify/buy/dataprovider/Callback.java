// Stand-in for the Shopify mobile Buy SDK 2.x, written for this project. It replaces both the SDK
// and the shop's server: BuyClient talks to an in-process shop (ShopServer) whose products come
// from stubs/data/shopify-shop.json.
package com.shopify.buy.dataprovider;

/**
 * Receives the answer to one BuyClient request, always on the main thread and never before the
 * request method has returned.
 */
public interface Callback<T> {

    void success(T body);

    void failure(BuyClientError error);
}
