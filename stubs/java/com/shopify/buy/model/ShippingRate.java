// Stand-in for the Shopify mobile Buy SDK 2.x, written for this project. It replaces both the SDK
// and the shop's server: the models are plain data that travel as JSON between BuyClient and the
// in-process shop (com.shopify.buy.dataprovider.ShopServer).
package com.shopify.buy.model;

import java.util.Date;
import java.util.List;

/**
 * A way of shipping a checkout to its shipping address, with its price and the earliest and latest
 * delivery dates.
 */
public class ShippingRate {

    private String id;
    private String title;
    private String price;
    private List<Date> deliveryRange;

    public String getTitle() {
        return title;
    }

    public String getPrice() {
        return price;
    }

    public List<Date> getDeliveryRangeDates() {
        return deliveryRange;
    }
}
