// Stand-in for the Shopify mobile Buy SDK 2.x, written for this project. It replaces both the SDK
// and the shop's server: the models are plain data that travel as JSON between BuyClient and the
// in-process shop (com.shopify.buy.dataprovider.ShopServer).
package com.shopify.buy.model;

/**
 * One buyable version of a product (a size, a colour, or "Default Title" when there is only one).
 * Available means the shop has it in stock.
 */
public class ProductVariant {

    private Long id;
    private long productId;
    private String productTitle;
    private String title;
    private String price;
    private boolean available;
    private boolean requiresShipping;

    public Long getId() {
        return id;
    }

    public long getProductId() {
        return productId;
    }

    public String getProductTitle() {
        return productTitle;
    }

    public String getTitle() {
        return title;
    }

    public String getPrice() {
        return price;
    }

    public boolean isAvailable() {
        return available;
    }

    boolean requiresShipping() {
        return requiresShipping;
    }
}
