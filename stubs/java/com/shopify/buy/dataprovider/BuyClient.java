// Stand-in for the Shopify mobile Buy SDK 2.x, written for this project. It replaces both the SDK
// and the shop's server: BuyClient talks to an in-process shop (ShopServer) whose products come
// from stubs/data/shopify-shop.json.
package com.shopify.buy.dataprovider;

import com.shopify.buy.model.AccountCredentials;
import com.shopify.buy.model.Address;
import com.shopify.buy.model.Checkout;
import com.shopify.buy.model.CreditCard;
import com.shopify.buy.model.Customer;
import com.shopify.buy.model.CustomerToken;
import com.shopify.buy.model.Order;
import com.shopify.buy.model.PaymentToken;
import com.shopify.buy.model.Product;
import com.shopify.buy.model.ShippingRate;
import com.shopify.buy.model.Shop;

import java.util.List;

/**
 * The shop's storefront API: products, checkouts and customer accounts. Every answer arrives later
 * through the callback, on the main thread. Customer requests act for the customer whose token is
 * set (loginCustomer sets it).
 */
public interface BuyClient {

    void setCustomerToken(CustomerToken customerToken);

    CustomerToken getCustomerToken();

    void getShop(Callback<Shop> callback);

    /** Fails with 404 for an id the shop doesn't have. */
    void getProduct(Long productId, Callback<Product> callback);

    /** Fails with errors.checkout.line_items[i].quantity (a JSON string) when stock is short. */
    void createCheckout(Checkout checkout, Callback<Checkout> callback);

    void updateCheckout(Checkout checkout, Callback<Checkout> callback);

    void getCheckout(String checkoutToken, Callback<Checkout> callback);

    /** The rates for the checkout's shipping address; empty when nothing needs shipping. */
    void getShippingRates(String checkoutToken, Callback<List<ShippingRate>> callback);

    void storeCreditCard(CreditCard card, Checkout checkout, Callback<PaymentToken> callback);

    /** Pays with the token, makes the Order and takes the items out of stock. */
    void completeCheckout(PaymentToken paymentToken, String checkoutToken, Callback<Checkout> callback);

    void createCustomer(AccountCredentials credentials, Callback<Customer> callback);

    /** Signs in and sets the client's customer token. */
    void loginCustomer(AccountCredentials credentials, Callback<Customer> callback);

    /** Replaces the client's customer token with a new one that lasts longer. */
    void renewCustomer(Callback<CustomerToken> callback);

    void logoutCustomer(Callback<Void> callback);

    void getCustomer(Callback<Customer> callback);

    void updateCustomer(Customer customer, Callback<Customer> callback);

    void createAddress(Address address, Callback<Address> callback);

    void updateAddress(Address address, Callback<Address> callback);

    void getOrders(Callback<List<Order>> callback);

    /** Starts a password reset for the email's account. */
    void recoverPassword(String email, Callback<Void> callback);

    /** Sets a new password; the token is a reset token or the customer's current access token. */
    void resetPassword(Long customerId, String resetToken, AccountCredentials credentials,
            Callback<Customer> callback);
}
