// Stand-in for the Shopify mobile Buy SDK 2.x, written for this project. It replaces both the SDK
// and the shop's server: the models are plain data that travel as JSON between BuyClient and the
// in-process shop (com.shopify.buy.dataprovider.ShopServer).
package com.shopify.buy.model;

/**
 * The discount applied to a checkout: its code and the amount taken off the line items.
 */
public class Discount {

    private String code;
    private String amount;

    public String getCode() {
        return code;
    }

    public String getAmount() {
        return amount;
    }
}
