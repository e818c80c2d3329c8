// Stand-in for the Shopify mobile Buy SDK 2.x, written for this project. It replaces both the SDK
// and the shop's server: the models are plain data that travel as JSON between BuyClient and the
// in-process shop (com.shopify.buy.dataprovider.ShopServer).
package com.shopify.buy.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A checkout: the lines being bought, the buyer's email and addresses, the chosen shipping rate and
 * discount, and the prices the shop worked out (money as decimal strings such as "12.50"). Changes
 * made here take effect when the checkout is sent with updateCheckout; once it is completed it
 * carries its Order.
 */
public class Checkout {

    private String token;
    private String email;
    private List<LineItem> lineItems = new ArrayList<>();
    private Address billingAddress;
    private Address shippingAddress;
    private ShippingRate shippingRate;
    private String discountCode;
    private Discount discount;
    private String subtotalPrice;
    private String totalTax;
    private String totalPrice;
    private Order order;

    private Checkout() {
    }

    /** A new checkout for the cart's lines; it gets its token when the shop creates it. */
    public Checkout(Cart cart) {
        setLineItems(cart);
    }

    /** Replaces the lines with the cart's lines. */
    public void setLineItems(Cart cart) {
        lineItems = cart == null ? new ArrayList<LineItem>() : cart.toCheckoutLineItems();
    }

    public String getToken() {
        return token;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public List<LineItem> getLineItems() {
        return lineItems;
    }

    public Address getBillingAddress() {
        return billingAddress;
    }

    public void setBillingAddress(Address billingAddress) {
        this.billingAddress = billingAddress;
    }

    public Address getShippingAddress() {
        return shippingAddress;
    }

    public void setShippingAddress(Address shippingAddress) {
        this.shippingAddress = shippingAddress;
    }

    public ShippingRate getShippingRate() {
        return shippingRate;
    }

    public void setShippingRate(ShippingRate shippingRate) {
        this.shippingRate = shippingRate;
    }

    /** The code to apply at the next update; "" removes the discount. */
    public void setDiscountCode(String discountCode) {
        this.discountCode = discountCode;
    }

    public Discount getDiscount() {
        return discount;
    }

    /** The line items' total less the discount. */
    public String getSubtotalPrice() {
        return subtotalPrice;
    }

    public String getTotalTax() {
        return totalTax;
    }

    /** Subtotal plus shipping plus tax. */
    public String getTotalPrice() {
        return totalPrice;
    }

    public Order getOrder() {
        return order;
    }
}
