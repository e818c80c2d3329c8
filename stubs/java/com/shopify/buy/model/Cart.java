// Stand-in for the Shopify mobile Buy SDK 2.x, written for this project. It replaces both the SDK
// and the shop's server: the models are plain data that travel as JSON between BuyClient and the
// in-process shop (com.shopify.buy.dataprovider.ShopServer).
package com.shopify.buy.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * The buyer's cart, kept on the device: one line per variant, in the order the variants were added.
 * A quantity that reaches 0 removes the line.
 */
public class Cart {

    private List<CartLineItem> lineItems = new ArrayList<>();

    public List<CartLineItem> getLineItems() {
        return lineItems;
    }

    /** The number of lines (not the number of items). */
    public int getSize() {
        return lineItems.size();
    }

    public boolean isEmpty() {
        return lineItems.isEmpty();
    }

    public void clear() {
        lineItems.clear();
    }

    /** Sets the quantity of the variant's line, adding the line if needed; 0 or less removes it. */
    public void setVariantQuantity(ProductVariant variant, int quantity) {
        int index = indexOf(variant.getId());
        if (quantity <= 0) {
            if (index >= 0) {
                lineItems.remove(index);
            }
        } else if (index < 0) {
            lineItems.add(new CartLineItem(variant, quantity));
        } else {
            lineItems.get(index).setQuantity(quantity);
        }
    }

    /** Takes one off the variant's line; the line goes when it reaches 0. */
    public void decrementVariant(ProductVariant variant) {
        int index = indexOf(variant.getId());
        if (index >= 0) {
            setVariantQuantity(variant, (int) lineItems.get(index).getQuantity() - 1);
        }
    }

    /** The variant of the cart line for the same variant as the given line, or null. */
    public ProductVariant getProductVariant(LineItem lineItem) {
        int index = lineItem == null ? -1 : indexOf(lineItem.getVariantId());
        return index < 0 ? null : lineItems.get(index).getVariant();
    }

    List<LineItem> toCheckoutLineItems() {
        List<LineItem> copies = new ArrayList<>();
        for (CartLineItem line : lineItems) {
            copies.add(new LineItem(line.getVariant(), line.getQuantity()));
        }
        return copies;
    }

    private int indexOf(Long variantId) {
        for (int i = 0; i < lineItems.size(); i++) {
            if (Objects.equals(lineItems.get(i).getVariantId(), variantId)) {
                return i;
            }
        }
        return -1;
    }
}
