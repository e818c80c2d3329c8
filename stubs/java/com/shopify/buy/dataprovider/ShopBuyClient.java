// Stand-in for the Shopify mobile Buy SDK 2.x, written for this project. It replaces both the SDK
// and the shop's server: BuyClient talks to an in-process shop (ShopServer) whose products come
// from stubs/data/shopify-shop.json.
package com.shopify.buy.dataprovider;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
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

import java.lang.reflect.Type;
import java.util.List;

/**
 * The BuyClient that BuyClientBuilder makes. Each request is turned into JSON when it is made (as
 * it would be sent), answered by ShopServer on the main thread a moment later, and the JSON answer
 * is turned back into models for the callback.
 */
final class ShopBuyClient implements BuyClient {

    /** One exchange with the shop; throws BuyClientError when the shop refuses. */
    private interface Exchange {
        JsonElement run();
    }

    private final Handler mMainThread = new Handler(Looper.getMainLooper());
    /**
     * Unlike the SDK, where the shop domain decides which shop a client talks to, every client
     * here reaches the one in-process ShopServer, and the domain is used only to describe refused
     * requests.
     */
    private final String mShopDomain;
    private CustomerToken mCustomerToken;

    ShopBuyClient(String shopDomain) {
        mShopDomain = shopDomain;
    }

    @Override
    public void setCustomerToken(CustomerToken customerToken) {
        mCustomerToken = customerToken;
    }

    @Override
    public CustomerToken getCustomerToken() {
        return mCustomerToken;
    }

    @Override
    public void getShop(Callback<Shop> callback) {
        send("GET /meta.json", callback, Shop.class, () -> ShopServer.shop());
    }

    @Override
    public void getProduct(Long productId, Callback<Product> callback) {
        send("GET /products/" + productId, callback, Product.class, () -> ShopServer.product(productId));
    }

    @Override
    public void createCheckout(Checkout checkout, Callback<Checkout> callback) {
        JsonObject request = toJson(checkout);
        send("POST /checkouts", callback, Checkout.class, () -> ShopServer.createCheckout(request));
    }

    @Override
    public void updateCheckout(Checkout checkout, Callback<Checkout> callback) {
        JsonObject request = toJson(checkout);
        send("PATCH /checkouts/" + checkout.getToken(), callback, Checkout.class,
                () -> ShopServer.updateCheckout(request));
    }

    @Override
    public void getCheckout(String checkoutToken, Callback<Checkout> callback) {
        send("GET /checkouts/" + checkoutToken, callback, Checkout.class,
                () -> ShopServer.checkout(checkoutToken));
    }

    @Override
    public void getShippingRates(String checkoutToken, Callback<List<ShippingRate>> callback) {
        Type type = new TypeToken<List<ShippingRate>>() { }.getType();
        send("GET /checkouts/" + checkoutToken + "/shipping_rates", callback, type,
                () -> ShopServer.shippingRates(checkoutToken));
    }

    @Override
    public void storeCreditCard(CreditCard card, Checkout checkout, Callback<PaymentToken> callback) {
        JsonObject request = toJson(card);
        String checkoutToken = checkout == null ? null : checkout.getToken();
        send("POST /checkouts/" + checkoutToken + "/payments", callback, PaymentToken.class,
                () -> ShopServer.storeCreditCard(request, checkoutToken));
    }

    @Override
    public void completeCheckout(PaymentToken paymentToken, String checkoutToken, Callback<Checkout> callback) {
        JsonObject payment = toJson(paymentToken);
        String accessToken = accessToken();
        send("POST /checkouts/" + checkoutToken + "/complete", callback, Checkout.class,
                () -> ShopServer.completeCheckout(payment, checkoutToken, accessToken));
    }

    @Override
    public void createCustomer(AccountCredentials credentials, Callback<Customer> callback) {
        JsonObject request = toJson(credentials);
        send("POST /customers", callback, Customer.class, () -> ShopServer.createCustomer(request));
    }

    @Override
    public void loginCustomer(AccountCredentials credentials, Callback<Customer> callback) {
        JsonObject request = toJson(credentials);
        send("POST /customers/customer_token", callback, Customer.class, () -> {
            JsonObject answer = ShopServer.loginCustomer(request);
            mCustomerToken = ShopServer.WIRE.fromJson(answer.get("customer_token"), CustomerToken.class);
            return answer.get("customer");
        });
    }

    @Override
    public void renewCustomer(Callback<CustomerToken> callback) {
        String accessToken = accessToken();
        send("PUT /customers/customer_token/renew", callback, CustomerToken.class, () -> {
            JsonElement token = ShopServer.renewCustomer(accessToken);
            mCustomerToken = ShopServer.WIRE.fromJson(token, CustomerToken.class);
            return token;
        });
    }

    @Override
    public void logoutCustomer(Callback<Void> callback) {
        String accessToken = accessToken();
        send("DELETE /customers/customer_token", callback, Void.class, () -> {
            ShopServer.logoutCustomer(accessToken);
            mCustomerToken = null;
            return null;
        });
    }

    @Override
    public void getCustomer(Callback<Customer> callback) {
        String accessToken = accessToken();
        send("GET /customers/me", callback, Customer.class, () -> ShopServer.customer(accessToken));
    }

    @Override
    public void updateCustomer(Customer customer, Callback<Customer> callback) {
        JsonObject request = toJson(customer);
        String accessToken = accessToken();
        send("PUT /customers/me", callback, Customer.class,
                () -> ShopServer.updateCustomer(accessToken, request));
    }

    @Override
    public void createAddress(Address address, Callback<Address> callback) {
        JsonObject request = toJson(address);
        String accessToken = accessToken();
        send("POST /customers/me/addresses", callback, Address.class,
                () -> ShopServer.createAddress(accessToken, request));
    }

    @Override
    public void updateAddress(Address address, Callback<Address> callback) {
        JsonObject request = toJson(address);
        String accessToken = accessToken();
        send("PUT /customers/me/addresses", callback, Address.class,
                () -> ShopServer.updateAddress(accessToken, request));
    }

    @Override
    public void getOrders(Callback<List<Order>> callback) {
        Type type = new TypeToken<List<Order>>() { }.getType();
        String accessToken = accessToken();
        send("GET /customers/me/orders", callback, type, () -> ShopServer.orders(accessToken));
    }

    @Override
    public void recoverPassword(String email, Callback<Void> callback) {
        send("POST /customers/recover", callback, Void.class, () -> {
            ShopServer.recoverPassword(email);
            return null;
        });
    }

    @Override
    public void resetPassword(Long customerId, String resetToken, AccountCredentials credentials,
            Callback<Customer> callback) {
        JsonObject request = toJson(credentials);
        send("PUT /customers/" + customerId + "/reset", callback, Customer.class,
                () -> ShopServer.resetPassword(customerId, resetToken, request));
    }

    private String accessToken() {
        return mCustomerToken == null ? null : mCustomerToken.getAccessToken();
    }

    private static JsonObject toJson(Object model) {
        return model == null ? null : ShopServer.WIRE.toJsonTree(model).getAsJsonObject();
    }

    /**
     * Answers the exchange on the main thread, after the calling method has returned. The request
     * is "METHOD /path", for the error's description. A request that matches the regular
     * expression in system property shopify.unreachable fails as on a lost connection, with no
     * error body.
     */
    private <T> void send(String request, Callback<T> callback, Type type, Exchange exchange) {
        String unreachable = System.getProperty("shopify.unreachable");
        boolean lost = unreachable != null && request.matches(unreachable);
        mMainThread.post(() -> {
            T answer;
            try {
                if (lost) {
                    throw new BuyClientError(0, null);
                }
                JsonElement body = exchange.run();
                answer = body == null ? null : ShopServer.WIRE.<T>fromJson(body, type);
            } catch (BuyClientError error) {
                int space = request.indexOf(' ');
                // The URL is built only for the refusal's description; unlike the SDK, which sends
                // each request over HTTPS to the shop domain, this client contacts nothing.
                callback.failure(error.forRequest(request.substring(0, space) + " https://" + mShopDomain
                        + "/api" + request.substring(space + 1)));
                return;
            }
            callback.success(answer);
        });
    }
}
