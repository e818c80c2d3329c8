// Stand-in for the Shopify mobile Buy SDK 2.x, written for this project. It replaces both the SDK
// and the shop's server: the models are plain data that travel as JSON between BuyClient and the
// in-process shop (com.shopify.buy.dataprovider.ShopServer).
package com.shopify.buy.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * An order made by completing a checkout.
 */
public class Order {

    private Long id;
    private String name;
    private String orderNumber;
    private Date processedAt;
    private Date cancelledAt;
    private String cancelReason;
    private String totalPrice;
    private List<LineItem> lineItems = new ArrayList<>();

    /** The name shown to the buyer, e.g. "#1001". */
    public String getName() {
        return name;
    }

    public String getOrderNumber() {
        return orderNumber;
    }

    public Date getProcessedAt() {
        return processedAt;
    }

    public Boolean isCancelled() {
        return cancelledAt != null;
    }

    public Date getCancelledAt() {
        return cancelledAt;
    }

    public String getCancelReason() {
        return cancelReason;
    }

    public String getTotalPrice() {
        return totalPrice;
    }

    public List<LineItem> getLineItems() {
        return lineItems;
    }

    public List<LineItem> getFulfilledLineItems() {
        return select(true);
    }

    public List<LineItem> getUnfulfilledLineItems() {
        return select(false);
    }

    private List<LineItem> select(boolean fulfilled) {
        List<LineItem> selected = new ArrayList<>();
        for (LineItem item : lineItems) {
            if (item.isFulfilled() == fulfilled) {
                selected.add(item);
            }
        }
        return selected;
    }
}
