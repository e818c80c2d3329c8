// Stand-in for the Shopify mobile Buy SDK 2.x, written for this project. It replaces both the SDK
// and the shop's server: BuyClient talks to an in-process shop (ShopServer) whose products come
// from stubs/data/shopify-shop.json.
package com.shopify.buy.dataprovider;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * The shop's server, in this process. It speaks the wire format (snake_case JSON, see WIRE): the
 * catalogue, discount codes, tax rates and shipping rates come from the data file; checkouts,
 * payments, customers, their sessions and orders are kept in memory for the life of the process.
 * Refusals are BuyClientErrors whose body is {"errors":{scope:{field:[{code, message}]}}}.
 */
final class ShopServer {

    static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ssZ";

    /** Turns models into the wire format and back. */
    static final Gson WIRE = new GsonBuilder()
            .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
            .setDateFormat(DATE_FORMAT)
            .create();

    private static final long DAY_MS = 24L * 60 * 60 * 1000;
    private static final long TOKEN_LIFETIME_MS = 14 * DAY_MS;
    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    private static final String[] ADDRESS_TEXT = {"first_name", "last_name", "address1", "address2",
            "city", "province", "province_code", "country", "country_code", "zip", "phone"};

    /**
     * These static fields form one shop for the whole process: unlike real shops, which are
     * separate per domain, clients built for different shop domains all see the same checkouts,
     * customers, sessions and orders.
     */
    private static JsonObject sData;
    private static final Map<Long, JsonObject> sProducts = new HashMap<>();
    private static final Map<Long, JsonObject> sVariants = new HashMap<>();
    private static final Map<String, JsonObject> sCheckouts = new HashMap<>();
    private static final Map<String, JsonObject> sPayments = new HashMap<>();
    private static final Map<Long, JsonObject> sCustomers = new HashMap<>();
    private static final Map<String, JsonObject> sSessions = new HashMap<>();
    private static final Map<String, Long> sResetTokens = new HashMap<>();
    private static long sNextId = 1;
    private static long sNextOrderNumber;

    private ShopServer() {
    }

    /** Reads the data file once per process. */
    static synchronized void load() {
        if (sData != null) {
            return;
        }
        File file = new File(System.getProperty("shopify.data", "stubs/data/shopify-shop.json"));
        JsonObject data;
        try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            data = JsonParser.parseReader(reader).getAsJsonObject();
        } catch (IOException | RuntimeException e) {
            throw new IllegalStateException("Shopify stand-in: cannot read " + file.getAbsolutePath(), e);
        }
        for (JsonElement p : data.getAsJsonArray("products")) {
            JsonObject product = p.getAsJsonObject();
            sProducts.put(product.get("product_id").getAsLong(), product);
            for (JsonElement v : product.getAsJsonArray("variants")) {
                JsonObject variant = v.getAsJsonObject();
                variant.add("product_id", product.get("product_id"));
                variant.add("product_title", product.get("title"));
                sVariants.put(variant.get("id").getAsLong(), variant);
            }
        }
        sNextOrderNumber = data.get("next_order_number").getAsLong();
        sData = data;
    }

    // ----------------------------------------------------------------------------------------
    // Catalogue

    static synchronized JsonObject shop() {
        return sData.getAsJsonObject("shop");
    }

    static synchronized JsonObject product(Long productId) {
        JsonObject product = productId == null ? null : sProducts.get(productId);
        if (product == null) {
            throw error(404, "product", "product_id", "not_found", "Product " + productId + " not found");
        }
        JsonObject answer = product.deepCopy();
        for (JsonElement v : answer.getAsJsonArray("variants")) {
            JsonObject variant = v.getAsJsonObject();
            variant.addProperty("available", stock(variant) > 0);
            variant.remove("inventory_quantity");
        }
        return answer;
    }

    // ----------------------------------------------------------------------------------------
    // Checkouts

    static synchronized JsonObject createCheckout(JsonObject request) {
        JsonObject checkout = new JsonObject();
        checkout.addProperty("token", newToken());
        apply(checkout, request);
        sCheckouts.put(str(checkout, "token"), checkout);
        return checkout;
    }

    /** Takes the request's lines, email, addresses, shipping rate and discount code. */
    static synchronized JsonObject updateCheckout(JsonObject request) {
        JsonObject checkout = openCheckout(str(request, "token")).deepCopy();
        apply(checkout, request);
        sCheckouts.put(str(checkout, "token"), checkout);
        return checkout;
    }

    static synchronized JsonObject checkout(String token) {
        return findCheckout(token);
    }

    static synchronized JsonArray shippingRates(String token) {
        JsonObject checkout = findCheckout(token);
        if (requiresShipping(checkout) && obj(checkout, "shipping_address") == null) {
            throw error(422, "checkout", "shipping_address", "blank", "Shipping address is required");
        }
        return rates(checkout);
    }

    /** Checks the card (Luhn, expiry, CVV) and returns a payment token for the checkout. */
    static synchronized JsonObject storeCreditCard(JsonObject card, String checkoutToken) {
        openCheckout(checkoutToken);
        JsonObject fields = new JsonObject();
        String number = text(card, "number");
        if (!number.matches("\\d{12,19}") || !luhn(number)) {
            addError(fields, "number", "invalid", "is not a valid credit card number");
        }
        if (text(card, "first_name").trim().isEmpty()) {
            addError(fields, "first_name", "blank", "can't be blank");
        }
        if (text(card, "last_name").trim().isEmpty()) {
            addError(fields, "last_name", "blank", "can't be blank");
        }
        String month = text(card, "month");
        String year = text(card, "year");
        if (!month.matches("\\d{1,2}") || Integer.parseInt(month) < 1 || Integer.parseInt(month) > 12) {
            addError(fields, "month", "invalid", "is invalid");
        } else if (!year.matches("\\d{2}|\\d{4}")) {
            addError(fields, "year", "invalid", "is invalid");
        } else {
            Calendar firstDayAfter = Calendar.getInstance();
            firstDayAfter.clear();
            int fullYear = Integer.parseInt(year) + (year.length() == 2 ? 2000 : 0);
            firstDayAfter.set(fullYear, Integer.parseInt(month), 1);  // months count from 0
            if (!firstDayAfter.getTime().after(new Date())) {
                addError(fields, "year", "expired", "is expired");
            }
        }
        String cvvLength = number.startsWith("34") || number.startsWith("37") ? "4" : "3";
        if (!text(card, "verification_value").matches("\\d{" + cvvLength + "}")) {
            addError(fields, "verification_value", "invalid", "is invalid");
        }
        if (fields.size() > 0) {
            throw refusal(422, "credit_card", fields);
        }
        JsonObject payment = new JsonObject();
        payment.addProperty("token", newToken());
        payment.addProperty("checkout_token", checkoutToken);
        sPayments.put(str(payment, "token"), payment.deepCopy());
        return payment;
    }

    /**
     * Pays for the checkout with a payment token: makes the Order, takes its items out of stock,
     * and adds the order to the signed-in customer (or the customer with the checkout's email).
     */
    static synchronized JsonObject completeCheckout(JsonObject paymentToken, String token, String accessToken) {
        JsonObject checkout = openCheckout(token).deepCopy();
        JsonObject payment = sPayments.get(str(paymentToken, "token"));
        if (payment == null || !token.equals(str(payment, "checkout_token")) || payment.has("used")) {
            throw error(422, "checkout", "payment_token", "invalid", "The payment token is not valid for this checkout");
        }
        if (arr(checkout, "line_items").size() == 0) {
            throw error(422, "checkout", "base", "empty", "The checkout has no line items");
        }
        JsonObject customer = signedIn(accessToken);
        if (text(checkout, "email").isEmpty() && customer != null) {
            checkout.add("email", customer.get("email"));
        }
        checkout.add("line_items", lineItems(arr(checkout, "line_items")));
        selectRate(checkout, str(obj(checkout, "shipping_rate"), "id"));
        price(checkout, str(obj(checkout, "discount"), "code"));
        if (text(checkout, "email").isEmpty()) {
            throw error(422, "checkout", "email", "blank", "Email is required");
        }
        if (obj(checkout, "billing_address") == null) {
            throw error(422, "checkout", "billing_address", "blank", "Billing address is required");
        }
        if (requiresShipping(checkout) && obj(checkout, "shipping_address") == null) {
            throw error(422, "checkout", "shipping_address", "blank", "Shipping address is required");
        }
        if (requiresShipping(checkout) && obj(checkout, "shipping_rate") == null) {
            throw error(422, "checkout", "shipping_rate", "blank", "Shipping rate is required");
        }

        long number = sNextOrderNumber++;
        String now = date(System.currentTimeMillis());
        JsonObject order = new JsonObject();
        order.addProperty("id", sNextId++);
        order.addProperty("name", "#" + number);
        order.addProperty("order_number", String.valueOf(number));
        order.addProperty("processed_at", now);
        for (String key : new String[] {"email", "line_items", "billing_address", "shipping_address",
                "shipping_rate", "discount", "subtotal_price", "total_tax", "total_price"}) {
            if (checkout.has(key)) {
                order.add(key, checkout.get(key).deepCopy());
            }
        }
        for (JsonElement line : arr(checkout, "line_items")) {
            JsonObject variant = sVariants.get(line.getAsJsonObject().get("variant_id").getAsLong());
            if (variant.has("inventory_quantity")) {
                variant.addProperty("inventory_quantity", stock(variant) - line.getAsJsonObject().get("quantity").getAsLong());
            }
        }
        payment.addProperty("used", now);
        checkout.add("order", order);
        checkout.addProperty("completed_at", now);
        sCheckouts.put(token, checkout);
        if (customer == null) {
            customer = customerByEmail(text(checkout, "email"));
        }
        if (customer != null) {
            customer.getAsJsonArray("orders").add(order);
        }
        return checkout;
    }

    private static JsonObject findCheckout(String token) {
        JsonObject checkout = token == null ? null : sCheckouts.get(token);
        if (checkout == null) {
            throw error(404, "checkout", "token", "not_found", "Checkout " + token + " not found");
        }
        return checkout;
    }

    private static JsonObject openCheckout(String token) {
        JsonObject checkout = findCheckout(token);
        if (checkout.has("completed_at")) {
            throw error(422, "checkout", "base", "already_completed", "The checkout is already completed");
        }
        return checkout;
    }

    private static void apply(JsonObject checkout, JsonObject request) {
        checkout.add("email", request.get("email"));
        checkout.add("line_items", lineItems(arr(request, "line_items")));
        checkout.add("billing_address", normalise(obj(request, "billing_address")));
        checkout.add("shipping_address", normalise(obj(request, "shipping_address")));
        selectRate(checkout, str(obj(request, "shipping_rate"), "id"));
        String code = str(request, "discount_code");
        price(checkout, code != null ? code : str(obj(request, "discount"), "code"));
    }

    /**
     * The checkout's lines for the requested variants and quantities. A line with an unknown
     * variant, a quantity under 1, or more than the stock refuses the whole request; the error
     * body lists one entry per requested line (null for good lines), with "quantity" holding a
     * JSON array (as a string) of {code, message, options}.
     */
    private static JsonArray lineItems(JsonArray requested) {
        JsonArray lines = new JsonArray();
        JsonArray errors = new JsonArray();
        boolean refused = false;
        for (JsonElement element : requested) {
            JsonObject item = element.getAsJsonObject();
            Long variantId = item.has("variant_id") && !item.get("variant_id").isJsonNull()
                    ? item.get("variant_id").getAsLong() : null;
            JsonObject variant = variantId == null ? null : sVariants.get(variantId);
            long quantity = item.has("quantity") ? item.get("quantity").getAsLong() : 0;
            JsonObject error = null;
            if (variant == null) {
                error = new JsonObject();
                error.add("variant_id", details("invalid", "is invalid", null, 0));
            } else if (quantity < 1) {
                error = new JsonObject();
                error.addProperty("quantity", details("greater_than", "must be greater than 0", "count", 0).toString());
            } else if (quantity > stock(variant)) {
                error = new JsonObject();
                error.addProperty("quantity", details("not_enough_in_stock",
                        "Not enough items available. Only " + stock(variant) + " left.", "remaining", stock(variant)).toString());
            } else {
                JsonObject line = new JsonObject();
                line.addProperty("id", sNextId++);
                line.add("variant_id", variant.get("id"));
                line.addProperty("product_id", variant.get("product_id").getAsString());
                line.add("title", variant.get("product_title"));
                line.add("variant_title", variant.get("title"));
                line.addProperty("quantity", quantity);
                line.add("price", variant.get("price"));
                line.addProperty("requires_shipping", !variant.has("requires_shipping")
                        || variant.get("requires_shipping").getAsBoolean());
                lines.add(line);
            }
            errors.add(error == null ? JsonNull.INSTANCE : error);
            refused |= error != null;
        }
        if (refused) {
            JsonObject fields = new JsonObject();
            fields.add("line_items", errors);
            throw refusal(422, "checkout", fields);
        }
        return lines;
    }

    /**
     * Sets the requested rate if the shipping address offers it. A rate the checkout already had
     * that the address no longer offers is dropped; any other unknown rate is refused.
     */
    private static void selectRate(JsonObject checkout, String rateId) {
        String current = str(obj(checkout, "shipping_rate"), "id");
        JsonObject chosen = null;
        if (rateId != null) {
            for (JsonElement rate : rates(checkout)) {
                if (rateId.equals(str(rate.getAsJsonObject(), "id"))) {
                    chosen = rate.getAsJsonObject();
                }
            }
            if (chosen == null && !rateId.equals(current)) {
                throw error(422, "checkout", "shipping_rate", "invalid", "The shipping rate is not available for this checkout");
            }
        }
        checkout.add("shipping_rate", chosen);
    }

    /** The shipping rates of the shipping address's country (or of the rest of the world). */
    private static JsonArray rates(JsonObject checkout) {
        JsonArray rates = new JsonArray();
        JsonObject address = obj(checkout, "shipping_address");
        if (address == null || !requiresShipping(checkout)) {
            return rates;
        }
        JsonObject country = find(sData.getAsJsonArray("countries"), "code", text(address, "country_code"));
        JsonObject zone = country != null ? country : sData.getAsJsonObject("rest_of_world");
        String prefix = country != null ? str(country, "code") : "ROW";
        long now = System.currentTimeMillis();
        for (JsonElement element : zone.getAsJsonArray("shipping_rates")) {
            JsonObject def = element.getAsJsonObject();
            JsonObject rate = new JsonObject();
            rate.addProperty("id", prefix + "-" + str(def, "handle"));
            rate.add("title", def.get("title"));
            rate.addProperty("price", format(money(str(def, "price"))));
            JsonArray range = new JsonArray();
            range.add(date(now + def.get("min_days").getAsLong() * DAY_MS));
            range.add(date(now + def.get("max_days").getAsLong() * DAY_MS));
            rate.add("delivery_range", range);
            rates.add(rate);
        }
        return rates;
    }

    /**
     * Works out the discount and the prices: subtotal = lines - discount, tax = subtotal x the
     * rate of the shipping (else billing) address, total = subtotal + shipping + tax.
     */
    private static void price(JsonObject checkout, String discountCode) {
        BigDecimal lines = BigDecimal.ZERO;
        for (JsonElement element : arr(checkout, "line_items")) {
            JsonObject line = element.getAsJsonObject();
            lines = lines.add(money(str(line, "price")).multiply(BigDecimal.valueOf(line.get("quantity").getAsLong())));
        }
        BigDecimal discount = BigDecimal.ZERO;
        checkout.remove("discount");
        if (discountCode != null && !discountCode.trim().isEmpty()) {
            JsonObject rule = find(sData.getAsJsonArray("discount_codes"), "code", discountCode.trim());
            if (rule == null) {
                throw error(422, "checkout", "discount_code", "discount_not_found",
                        "Unable to find a valid discount matching the code entered");
            }
            BigDecimal value = money(str(rule, "value"));
            discount = "percentage".equals(str(rule, "type"))
                    ? lines.multiply(value).divide(BigDecimal.valueOf(100)) : value;
            discount = discount.min(lines).setScale(2, RoundingMode.HALF_UP);
            JsonObject applied = new JsonObject();
            applied.add("code", rule.get("code"));
            applied.addProperty("amount", format(discount));
            checkout.add("discount", applied);
        }
        BigDecimal subtotal = lines.subtract(discount);
        JsonObject rate = obj(checkout, "shipping_rate");
        BigDecimal shipping = rate == null ? BigDecimal.ZERO : money(str(rate, "price"));
        JsonObject address = obj(checkout, "shipping_address");
        BigDecimal tax = subtotal.multiply(taxRate(address != null ? address : obj(checkout, "billing_address")))
                .setScale(2, RoundingMode.HALF_UP);
        checkout.addProperty("requires_shipping", requiresShipping(checkout));
        checkout.addProperty("subtotal_price", format(subtotal));
        checkout.addProperty("total_tax", format(tax));
        checkout.addProperty("total_price", format(subtotal.add(shipping).add(tax)));
    }

    private static BigDecimal taxRate(JsonObject address) {
        if (address == null) {
            return BigDecimal.ZERO;
        }
        JsonObject country = find(sData.getAsJsonArray("countries"), "code", text(address, "country_code"));
        if (country == null) {
            return money(str(sData.getAsJsonObject("rest_of_world"), "tax_rate"));
        }
        JsonObject province = find(arr(country, "provinces"), "code", text(address, "province_code"));
        return money(str(province != null ? province : country, "tax_rate"));
    }

    private static boolean requiresShipping(JsonObject checkout) {
        for (JsonElement line : arr(checkout, "line_items")) {
            if (line.getAsJsonObject().get("requires_shipping").getAsBoolean()) {
                return true;
            }
        }
        return false;
    }

    /**
     * A copy of the address with no null text fields, the country name and code filled in from
     * each other (the name wins), and the province name and code likewise (the code wins).
     */
    private static JsonObject normalise(JsonObject address) {
        if (address == null) {
            return null;
        }
        JsonObject copy = address.deepCopy();
        for (String field : ADDRESS_TEXT) {
            copy.addProperty(field, text(address, field));
        }
        JsonArray countries = sData.getAsJsonArray("countries");
        String countryName = text(copy, "country");
        JsonObject country = countryName.isEmpty()
                ? find(countries, "code", text(copy, "country_code")) : find(countries, "name", countryName);
        if (country != null) {
            copy.add("country", country.get("name"));
            copy.add("country_code", country.get("code"));
        } else if (!countryName.isEmpty()) {
            copy.addProperty("country_code", "");
        }
        JsonArray provinces = country == null ? new JsonArray() : arr(country, "provinces");
        String provinceCode = text(copy, "province_code");
        JsonObject province = provinceCode.isEmpty()
                ? find(provinces, "name", text(copy, "province")) : find(provinces, "code", provinceCode);
        if (province != null) {
            copy.add("province", province.get("name"));
            copy.add("province_code", province.get("code"));
        } else if (!provinceCode.isEmpty()) {
            copy.addProperty("province", provinceCode);
        }
        return copy;
    }

    // ----------------------------------------------------------------------------------------
    // Customers

    static synchronized JsonObject createCustomer(JsonObject credentials) {
        String email = text(credentials, "email").trim();
        JsonObject fields = new JsonObject();
        if (!EMAIL.matcher(email).matches()) {
            addError(fields, "email", "invalid", "Email is invalid");
        } else if (customerByEmail(email) != null) {
            addError(fields, "email", "taken", "Email has already been taken");
        }
        if (text(credentials, "password").length() < 5) {
            addError(fields, "password", "too_short", "Password is too short (minimum is 5 characters)");
        }
        if (fields.size() > 0) {
            throw refusal(422, "customer", fields);
        }
        JsonObject customer = new JsonObject();
        customer.addProperty("id", sNextId++);
        customer.addProperty("email", email);
        customer.add("first_name", credentials.get("first_name"));
        customer.add("last_name", credentials.get("last_name"));
        customer.add("password", credentials.get("password"));
        customer.add("addresses", new JsonArray());
        customer.add("orders", new JsonArray());
        sCustomers.put(customer.get("id").getAsLong(), customer);
        return publicView(customer);
    }

    /** Answers {"customer": ..., "customer_token": {"access_token", "expires_at"}}. */
    static synchronized JsonObject loginCustomer(JsonObject credentials) {
        JsonObject customer = customerByEmail(text(credentials, "email"));
        if (customer == null || !text(customer, "password").equals(text(credentials, "password"))) {
            throw error(401, "customer", "base", "unidentified_customer", "Invalid email or password");
        }
        JsonObject answer = new JsonObject();
        answer.add("customer", publicView(customer));
        answer.add("customer_token", newSession(customer));
        return answer;
    }

    static synchronized JsonObject renewCustomer(String accessToken) {
        JsonObject customer = session(accessToken);
        sSessions.remove(accessToken);
        return newSession(customer);
    }

    static synchronized void logoutCustomer(String accessToken) {
        if (accessToken != null) {
            sSessions.remove(accessToken);
        }
    }

    static synchronized JsonObject customer(String accessToken) {
        return publicView(session(accessToken));
    }

    /** Takes the request's email (checked like a new account's) and names. */
    static synchronized JsonObject updateCustomer(String accessToken, JsonObject request) {
        JsonObject customer = session(accessToken);
        String email = str(request, "email");
        if (email != null && !email.trim().equalsIgnoreCase(str(customer, "email"))) {
            email = email.trim();
            if (!EMAIL.matcher(email).matches()) {
                throw error(422, "customer", "email", "invalid", "Email is invalid");
            }
            if (customerByEmail(email) != null) {
                throw error(422, "customer", "email", "taken", "Email has already been taken");
            }
            customer.addProperty("email", email);
        }
        for (String name : new String[] {"first_name", "last_name"}) {
            if (str(request, name) != null) {
                customer.add(name, request.get(name));
            }
        }
        return publicView(customer);
    }

    /** Adds an address; the first one becomes the default address. */
    static synchronized JsonObject createAddress(String accessToken, JsonObject request) {
        JsonObject customer = session(accessToken);
        JsonObject address = normalise(request);
        address.addProperty("id", sNextId++);
        customer.getAsJsonArray("addresses").add(address);
        if (!customer.has("default_address_id")) {
            customer.add("default_address_id", address.get("id"));
        }
        return address;
    }

    static synchronized JsonObject updateAddress(String accessToken, JsonObject request) {
        JsonObject customer = session(accessToken);
        JsonArray addresses = customer.getAsJsonArray("addresses");
        for (int i = 0; i < addresses.size(); i++) {
            if (addresses.get(i).getAsJsonObject().get("id").equals(request.get("id"))) {
                JsonObject address = normalise(request);
                addresses.set(i, address);
                return address;
            }
        }
        throw error(404, "customer_address", "id", "not_found", "Address " + str(request, "id") + " not found");
    }

    /** The customer's orders, newest first. */
    static synchronized JsonArray orders(String accessToken) {
        JsonArray orders = session(accessToken).getAsJsonArray("orders");
        JsonArray newestFirst = new JsonArray();
        for (int i = orders.size() - 1; i >= 0; i--) {
            newestFirst.add(orders.get(i));
        }
        return newestFirst;
    }

    /** Makes a reset token for the account (the shop would email it). */
    static synchronized void recoverPassword(String email) {
        JsonObject customer = customerByEmail(email);
        if (customer == null) {
            throw error(404, "customer", "email", "not_found", "Could not find a customer with that email");
        }
        sResetTokens.put(newToken(), customer.get("id").getAsLong());
    }

    /** Accepts a reset token from recoverPassword or the customer's unexpired access token. */
    static synchronized JsonObject resetPassword(Long customerId, String resetToken, JsonObject credentials) {
        JsonObject customer = customerId == null ? null : sCustomers.get(customerId);
        if (customer == null) {
            throw error(404, "customer", "base", "not_found", "Customer " + customerId + " not found");
        }
        boolean allowed = customerId.equals(sResetTokens.get(resetToken)) || signedIn(resetToken) == customer;
        if (!allowed) {
            throw error(422, "customer", "base", "invalid_token", "The reset token is invalid or has expired");
        }
        if (text(credentials, "password").length() < 5) {
            throw error(422, "customer", "password", "too_short", "Password is too short (minimum is 5 characters)");
        }
        customer.add("password", credentials.get("password"));
        sResetTokens.remove(resetToken);
        return publicView(customer);
    }

    private static JsonObject publicView(JsonObject customer) {
        JsonObject view = new JsonObject();
        for (String key : new String[] {"id", "email", "first_name", "last_name"}) {
            view.add(key, customer.get(key));
        }
        for (JsonElement address : customer.getAsJsonArray("addresses")) {
            if (address.getAsJsonObject().get("id").equals(customer.get("default_address_id"))) {
                view.add("default_address", address);
            }
        }
        return view;
    }

    private static JsonObject customerByEmail(String email) {
        for (JsonObject customer : sCustomers.values()) {
            if (str(customer, "email").equalsIgnoreCase(email == null ? "" : email.trim())) {
                return customer;
            }
        }
        return null;
    }

    private static JsonObject newSession(JsonObject customer) {
        String accessToken = newToken();
        long expiresAt = System.currentTimeMillis() + TOKEN_LIFETIME_MS;
        JsonObject session = new JsonObject();
        session.add("customer_id", customer.get("id"));
        session.addProperty("expires_at", expiresAt);
        sSessions.put(accessToken, session);
        JsonObject token = new JsonObject();
        token.addProperty("access_token", accessToken);
        token.addProperty("expires_at", date(expiresAt));
        return token;
    }

    /** The customer of an unexpired access token; refuses with 401 otherwise. */
    private static JsonObject session(String accessToken) {
        JsonObject customer = signedIn(accessToken);
        if (customer == null) {
            throw error(401, "customer", "base", "unauthorized", "The customer token is missing, unknown or expired");
        }
        return customer;
    }

    /** The customer of an unexpired access token, or null. */
    private static JsonObject signedIn(String accessToken) {
        JsonObject session = accessToken == null ? null : sSessions.get(accessToken);
        if (session != null && session.get("expires_at").getAsLong() <= System.currentTimeMillis()) {
            sSessions.remove(accessToken);
            session = null;
        }
        return session == null ? null : sCustomers.get(session.get("customer_id").getAsLong());
    }

    // ----------------------------------------------------------------------------------------
    // Helpers

    private static long stock(JsonObject variant) {
        return variant.has("inventory_quantity") ? variant.get("inventory_quantity").getAsLong() : Long.MAX_VALUE;
    }

    private static boolean luhn(String digits) {
        int sum = 0;
        for (int i = 0; i < digits.length(); i++) {
            int digit = digits.charAt(digits.length() - 1 - i) - '0';
            if (i % 2 == 1) {
                digit = digit * 2 > 9 ? digit * 2 - 9 : digit * 2;
            }
            sum += digit;
        }
        return sum % 10 == 0;
    }

    private static String newToken() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private static String date(long millis) {
        return new SimpleDateFormat(DATE_FORMAT, Locale.US).format(new Date(millis));
    }

    private static BigDecimal money(String amount) {
        return amount == null ? BigDecimal.ZERO : new BigDecimal(amount);
    }

    private static String format(BigDecimal amount) {
        return amount.setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    /** The first object of the array whose key equals the value (ignoring case), or null. */
    private static JsonObject find(JsonArray array, String key, String value) {
        if (value == null || value.isEmpty()) {
            return null;
        }
        for (JsonElement element : array) {
            if (value.equalsIgnoreCase(str(element.getAsJsonObject(), key))) {
                return element.getAsJsonObject();
            }
        }
        return null;
    }

    private static String str(JsonObject object, String key) {
        JsonElement value = object == null ? null : object.get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static String text(JsonObject object, String key) {
        String value = str(object, key);
        return value == null ? "" : value;
    }

    private static JsonObject obj(JsonObject object, String key) {
        JsonElement value = object == null ? null : object.get(key);
        return value != null && value.isJsonObject() ? value.getAsJsonObject() : null;
    }

    private static JsonArray arr(JsonObject object, String key) {
        JsonElement value = object == null ? null : object.get(key);
        return value != null && value.isJsonArray() ? value.getAsJsonArray() : new JsonArray();
    }

    /** [{code, message, options: {option: value}}]; no options when option is null. */
    private static JsonArray details(String code, String message, String option, long value) {
        JsonObject detail = new JsonObject();
        detail.addProperty("code", code);
        detail.addProperty("message", message);
        if (option != null) {
            JsonObject options = new JsonObject();
            options.addProperty(option, value);
            detail.add("options", options);
        }
        JsonArray list = new JsonArray();
        list.add(detail);
        return list;
    }

    private static void addError(JsonObject fields, String field, String code, String message) {
        fields.add(field, details(code, message, null, 0));
    }

    private static BuyClientError error(int status, String scope, String field, String code, String message) {
        JsonObject fields = new JsonObject();
        addError(fields, field, code, message);
        return refusal(status, scope, fields);
    }

    private static BuyClientError refusal(int status, String scope, JsonObject fields) {
        JsonObject errors = new JsonObject();
        errors.add(scope, fields);
        JsonObject body = new JsonObject();
        body.add("errors", errors);
        return new BuyClientError(status, body.toString());
    }
}
