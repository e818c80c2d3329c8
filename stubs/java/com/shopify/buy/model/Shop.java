// Stand-in for the Shopify mobile Buy SDK 2.x, written for this project. It replaces both the SDK
// and the shop's server: the models are plain data that travel as JSON between BuyClient and the
// in-process shop (com.shopify.buy.dataprovider.ShopServer).
package com.shopify.buy.model;

/**
 * The shop's name and currency.
 */
public class Shop {

    private String name;
    private String domain;
    private String currency;

    public String getName() {
        return name;
    }

    public String getCurrency() {
        return currency;
    }
}
