// Stand-in for the Shopify mobile Buy SDK 2.x, written for this project. It replaces both the SDK
// and the shop's server: the models are plain data that travel as JSON between BuyClient and the
// in-process shop (com.shopify.buy.dataprovider.ShopServer).
package com.shopify.buy.model;

import java.util.Objects;

/**
 * A line of a cart, checkout or order: a variant, how many of it, and its unit price.
 */
public class LineItem {

    private Long id;
    private Long variantId;
    private String productId;
    private String title;
    private String variantTitle;
    private long quantity;
    private String price;
    private boolean requiresShipping;
    private String fulfillmentStatus;

    LineItem() {
    }

    LineItem(ProductVariant variant, long quantity) {
        this.variantId = variant.getId();
        this.productId = String.valueOf(variant.getProductId());
        this.title = variant.getProductTitle();
        this.variantTitle = variant.getTitle();
        this.price = variant.getPrice();
        this.requiresShipping = variant.requiresShipping();
        this.quantity = quantity;
    }

    /** The product title. */
    public String getTitle() {
        return title;
    }

    public String getVariantTitle() {
        return variantTitle;
    }

    /** The product id as a numeric string. */
    public String getProductId() {
        return productId;
    }

    public long getQuantity() {
        return quantity;
    }

    /** The unit price. */
    public String getPrice() {
        return price;
    }

    public boolean isRequiresShipping() {
        return requiresShipping;
    }

    Long getVariantId() {
        return variantId;
    }

    void setQuantity(long quantity) {
        this.quantity = quantity;
    }

    boolean isFulfilled() {
        return "fulfilled".equals(fulfillmentStatus);
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof LineItem)) {
            return false;
        }
        LineItem that = (LineItem) other;
        return quantity == that.quantity && requiresShipping == that.requiresShipping
                && Objects.equals(id, that.id) && Objects.equals(variantId, that.variantId)
                && Objects.equals(productId, that.productId) && Objects.equals(title, that.title)
                && Objects.equals(variantTitle, that.variantTitle) && Objects.equals(price, that.price)
                && Objects.equals(fulfillmentStatus, that.fulfillmentStatus);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, variantId, quantity, price);
    }
}
