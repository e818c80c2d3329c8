// Stand-in for the Shopify mobile Buy SDK 2.x, written for this project. It replaces both the SDK
// and the shop's server: the models are plain data that travel as JSON between BuyClient and the
// in-process shop (com.shopify.buy.dataprovider.ShopServer).
package com.shopify.buy.model;

/**
 * A cart line: it keeps the whole variant it was made from.
 */
public class CartLineItem extends LineItem {

    private ProductVariant variant;

    private CartLineItem() {
    }

    CartLineItem(ProductVariant variant, long quantity) {
        super(variant, quantity);
        this.variant = variant;
    }

    public ProductVariant getVariant() {
        return variant;
    }
}
