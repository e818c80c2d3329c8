// Stand-in for the Shopify mobile Buy SDK 2.x, written for this project. It replaces both the SDK
// and the shop's server: the models are plain data that travel as JSON between BuyClient and the
// in-process shop (com.shopify.buy.dataprovider.ShopServer).
package com.shopify.buy.model;

/**
 * Proof that the shop has checked and stored a card for one checkout; completeCheckout spends it.
 */
public final class PaymentToken {

    private String token;
    private String checkoutToken;

    private PaymentToken() {
    }
}
