// Stand-in for the Shopify mobile Buy SDK 2.x, written for this project. It replaces both the SDK
// and the shop's server: the models are plain data that travel as JSON between BuyClient and the
// in-process shop (com.shopify.buy.dataprovider.ShopServer).
package com.shopify.buy.model;

/**
 * A customer account as the shop returns it (the password never leaves the shop).
 */
public class Customer {

    private Long id;
    private String email;
    private String firstName;
    private String lastName;
    private Address defaultAddress;

    public Long getId() {
        return id;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getFirstName() {
        return firstName;
    }

    public Address getDefaultAddress() {
        return defaultAddress;
    }
}
