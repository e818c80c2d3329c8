// Stand-in for the Shopify mobile Buy SDK 2.x, written for this project. It replaces both the SDK
// and the shop's server: the models are plain data that travel as JSON between BuyClient and the
// in-process shop (com.shopify.buy.dataprovider.ShopServer).
package com.shopify.buy.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A product of the shop with its images and variants.
 */
public class Product {

    private Long productId;
    private String title;
    private List<Image> images = new ArrayList<>();
    private List<ProductVariant> variants = new ArrayList<>();

    public Long getProductId() {
        return productId;
    }

    public String getTitle() {
        return title;
    }

    public List<Image> getImages() {
        return images;
    }

    public List<ProductVariant> getVariants() {
        return variants;
    }

    /** The src of the first image, or null for a product without images. */
    public String getFirstImageUrl() {
        return images == null || images.isEmpty() ? null : images.get(0).getSrc();
    }
}
