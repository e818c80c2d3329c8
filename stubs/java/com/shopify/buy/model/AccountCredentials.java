// Stand-in for the Shopify mobile Buy SDK 2.x, written for this project. It replaces both the SDK
// and the shop's server: the models are plain data that travel as JSON between BuyClient and the
// in-process shop (com.shopify.buy.dataprovider.ShopServer).
package com.shopify.buy.model;

/**
 * The email and password a customer signs in with, plus the names used when an account is created.
 */
public class AccountCredentials {

    private String email;
    private String password;
    private String firstName;
    private String lastName;

    public AccountCredentials(String email, String password) {
        this(email, password, null, null);
    }

    public AccountCredentials(String email, String password, String firstName, String lastName) {
        this.email = email;
        this.password = password;
        this.firstName = firstName;
        this.lastName = lastName;
    }
}
