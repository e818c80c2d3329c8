// Stand-in for the Binny's store server (app 2669's "Custom UC API": store locations, store events
// and customer accounts), written for this project from the app's callers. The stores and their
// events come from store-server.json in the API proxy's data folder; accounts are kept in memory
// for the life of the process.
package stubs.apiproxy;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.time.DateTimeException;
import java.time.LocalDate;
import java.time.Period;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * The store server's POST endpoints under /store-server/ (the app joins its base URL and
 * "/locations/..." or "/user/..."):
 * <ul>
 * <li>locations/getNearbyLocations: {lat, lon} (numbers or numeric strings) gives every store,
 * nearest first; {address} gives the stores whose name, street, city or postal code match the
 * text, nearest first from the middle of the matches. Answer {stores: [{id, latitude, longitude,
 * distance (miles), address: {name, street1, street2, city, state, postalCode, phoneNumber}}]}.</li>
 * <li>locations/getStoreEvents: {storeId} gives {events: [{name, description, eventDate,
 * endTime}]}.</li>
 * <li>user/checkAge: {dob: "M/D/YYYY"} gives {age} in whole years as of today.</li>
 * <li>user/saveUser: {action: "create", userName, user, password} or {action: "update",
 * userName, user, token} gives {user: {..., token}}; a refusal is {status, message}.</li>
 * <li>user/getUser: {userName, token} gives {user: {...}}; an unknown pair is a 400.</li>
 * <li>order/placeOrder: {storeId, items: [upc, ...], and guest: {fullName, email, phoneNumber} or
 * userName and token} gives {orderNumber, storeId, storeName, itemCount, total}; the order numbers
 * count up for the life of the process. A refusal is {status, message}.</li>
 * <li>order/getOrders: {userName, token} gives {orders: [...]}, the account's orders as placeOrder
 * answered them, newest first; an unknown pair is a 400.</li>
 * </ul>
 */
public class StoreServerRoutes implements ApiProxyServer.Route {

    public static final String PREFIX = "/store-server/";
    public static final String DATA_FILE = "store-server.json";

    private static final double EARTH_RADIUS_MILES = 3958.8;
    private static final String[] ADDRESS_FIELDS =
            {"street1", "street2", "city", "state", "postalCode", "countryCode", "phoneNumber"};

    private final File mDataFile;
    private final ObjectMapper mMapper = new ObjectMapper();
    /** Accounts by lower-cased user name; each node holds the answer fields and the token. */
    private final Map<String, ObjectNode> mUsers = new HashMap<>();
    private final Map<String, String> mPasswords = new HashMap<>();
    /** The orders placed by each account, by lower-cased user name, newest first. */
    private final Map<String, List<ObjectNode>> mOrders = new HashMap<>();
    private long mNextUserId = 1;
    private long mNextOrderNumber = 100001;

    public StoreServerRoutes(File dataFile) {
        mDataFile = dataFile;
    }

    @Override
    public synchronized String answer(String method, String path, Map<String, String> query, String body)
            throws IOException {
        if (!"POST".equals(method)) {
            throw refusal(405, "Use POST.");
        }
        JsonNode request;
        try {
            request = body.trim().isEmpty() ? mMapper.createObjectNode() : mMapper.readTree(body);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException("The body is not JSON.");
        }
        switch (path.substring(PREFIX.length())) {
            case "locations/getNearbyLocations":
                return getNearbyLocations(request);
            case "locations/getStoreEvents":
                return getStoreEvents(request);
            case "user/checkAge":
                return checkAge(request);
            case "user/saveUser":
                return saveUser(request);
            case "user/getUser":
                return getUser(request);
            case "order/placeOrder":
                return placeOrder(request);
            case "order/getOrders":
                return getOrders(request);
            default:
                return null;
        }
    }

    private String getNearbyLocations(JsonNode request) throws IOException {
        List<JsonNode> stores = readStores();
        double lat;
        double lon;
        if (request.hasNonNull("lat") && request.hasNonNull("lon")) {
            lat = number(request.get("lat"));
            lon = number(request.get("lon"));
        } else if (request.hasNonNull("address") && !request.get("address").asText().trim().isEmpty()) {
            stores.removeIf(store -> !matches(store, request.get("address").asText()));
            lat = 0;
            lon = 0;
            for (JsonNode store : stores) {
                lat += store.get("latitude").asDouble() / stores.size();
                lon += store.get("longitude").asDouble() / stores.size();
            }
        } else {
            throw new IllegalArgumentException("Send an address or lat and lon.");
        }
        List<ObjectNode> rows = new ArrayList<>();
        for (JsonNode store : stores) {
            ObjectNode row = mMapper.createObjectNode();
            row.set("id", store.get("id"));
            row.set("latitude", store.get("latitude"));
            row.set("longitude", store.get("longitude"));
            double miles = miles(lat, lon, store.get("latitude").asDouble(), store.get("longitude").asDouble());
            row.put("distance", Math.round(miles * 100) / 100.0);
            row.set("address", store.get("address"));
            rows.add(row);
        }
        rows.sort(Comparator.comparingDouble(row -> row.get("distance").asDouble()));
        ObjectNode result = mMapper.createObjectNode();
        result.putArray("stores").addAll(rows);
        return mMapper.writeValueAsString(result);
    }

    /**
     * True when the text holds the store's postal code or city, or the store's name, street or
     * city holds the text (case ignored).
     */
    private static boolean matches(JsonNode store, String text) {
        String typed = text.trim().toLowerCase(Locale.US);
        JsonNode address = store.get("address");
        String postalCode = address.path("postalCode").asText().toLowerCase(Locale.US);
        String city = address.path("city").asText().toLowerCase(Locale.US);
        if ((!postalCode.isEmpty() && typed.contains(postalCode)) || (!city.isEmpty() && typed.contains(city))) {
            return true;
        }
        for (String field : new String[]{"name", "street1", "city"}) {
            if (address.path(field).asText().toLowerCase(Locale.US).contains(typed)) {
                return true;
            }
        }
        return false;
    }

    /** Great-circle distance in miles (haversine). */
    private static double miles(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * EARTH_RADIUS_MILES * Math.asin(Math.min(1, Math.sqrt(a)));
    }

    private String getStoreEvents(JsonNode request) throws IOException {
        if (!request.hasNonNull("storeId")) {
            throw new IllegalArgumentException("Send a storeId.");
        }
        long storeId = whole(request.get("storeId"));
        for (JsonNode store : readStores()) {
            if (store.get("id").asLong() == storeId) {
                ObjectNode result = mMapper.createObjectNode();
                ArrayNode events = result.putArray("events");
                store.path("events").forEach(events::add);
                return mMapper.writeValueAsString(result);
            }
        }
        throw new IllegalArgumentException("No store " + storeId + ".");
    }

    private String checkAge(JsonNode request) throws IOException {
        String[] parts = request.path("dob").asText().split("/");
        if (parts.length != 3) {
            throw new IllegalArgumentException("Send dob as M/D/YYYY.");
        }
        LocalDate birthday;
        try {
            birthday = LocalDate.of(Integer.parseInt(parts[2].trim()), Integer.parseInt(parts[0].trim()),
                    Integer.parseInt(parts[1].trim()));
        } catch (DateTimeException e) {
            throw new IllegalArgumentException("No such date: " + request.path("dob").asText());
        }
        ObjectNode result = mMapper.createObjectNode();
        result.put("age", Period.between(birthday, LocalDate.now()).getYears());
        return mMapper.writeValueAsString(result);
    }

    private String saveUser(JsonNode request) throws IOException {
        String userName = request.path("userName").asText("").trim();
        JsonNode fields = request.path("user");
        if (userName.isEmpty() || !fields.isObject()) {
            throw refusal(400, "A user name and the user's details are required.");
        }
        String key = userName.toLowerCase(Locale.US);
        ObjectNode user;
        String action = request.path("action").asText();
        if ("create".equals(action)) {
            String password = request.path("password").asText("");
            if (password.isEmpty()) {
                throw refusal(400, "A password is required.");
            }
            if (mUsers.containsKey(key)) {
                throw refusal(409, "An account already exists for " + userName + ".");
            }
            user = mMapper.createObjectNode();
            user.put("id", mNextUserId++);
            user.put("userName", userName);
            user.put("cardNumber", 0);
            user.put("token", UUID.randomUUID().toString());
            mUsers.put(key, user);
            mPasswords.put(key, password);
        } else if ("update".equals(action)) {
            user = signedIn(key, request.path("token").asText(""));
            if (user == null) {
                throw refusal(401, "Your session has expired. Please sign in again.");
            }
        } else {
            throw refusal(400, "Unknown action " + action + ".");
        }
        copy(fields, user);
        ObjectNode result = mMapper.createObjectNode();
        result.set("user", user.deepCopy());
        return mMapper.writeValueAsString(result);
    }

    /**
     * Copies the sent details onto the account. A null card number means no card (0).
     */
    private static void copy(JsonNode fields, ObjectNode user) {
        for (String field : new String[]{"emailAddress", "firstName", "lastName", "month", "day", "year"}) {
            if (fields.has(field)) {
                user.put(field, fields.get(field).asText());
            }
        }
        if (fields.has("preferredStore")) {
            user.put("preferredStore", fields.get("preferredStore").asInt());
        }
        if (fields.has("cardNumber")) {
            user.put("cardNumber", fields.get("cardNumber").isNull() ? 0 : whole(fields.get("cardNumber")));
        }
        ObjectNode address = user.has("address") ? (ObjectNode) user.get("address") : user.putObject("address");
        for (String field : ADDRESS_FIELDS) {
            if (fields.path("address").has(field)) {
                address.put(field, fields.path("address").get(field).asText());
            } else if (!address.has(field)) {
                address.put(field, "");
            }
        }
    }

    private String getUser(JsonNode request) throws IOException {
        ObjectNode user = signedIn(request.path("userName").asText("").trim().toLowerCase(Locale.US),
                request.path("token").asText(""));
        if (user == null) {
            throw refusal(400, "Unknown user name or token.");
        }
        ObjectNode result = mMapper.createObjectNode();
        result.set("user", user.deepCopy());
        return mMapper.writeValueAsString(result);
    }

    /**
     * Prices the cart at the store and gives the order its number. Every item must be a product
     * the store carries; the customer is a guest with a name, email and phone, or a signed-in
     * account.
     */
    private String placeOrder(JsonNode request) throws IOException {
        JsonNode data = mMapper.readTree(mDataFile);
        JsonNode store = null;
        for (JsonNode candidate : data.path("stores")) {
            if (request.hasNonNull("storeId") && candidate.get("id").asLong() == whole(request.get("storeId"))) {
                store = candidate;
            }
        }
        if (store == null) {
            throw refusal(400, "Choose a store for pickup first.");
        }
        String storeName = store.path("address").path("name").asText();
        if (!request.path("items").isArray() || request.path("items").size() == 0) {
            throw refusal(400, "Your cart is empty.");
        }
        BigDecimal total = BigDecimal.ZERO;
        for (JsonNode item : request.path("items")) {
            JsonNode product = null;
            for (JsonNode candidate : data.path("products")) {
                if (candidate.path("upc").asText().equals(item.asText())) {
                    product = candidate;
                }
            }
            if (product == null) {
                throw refusal(400, "No product has the barcode " + item.asText() + ".");
            }
            if (!StoreServerPages.carries(product, store)) {
                throw refusal(400, product.path("name").asText() + " is not sold at " + storeName + ".");
            }
            total = total.add(new BigDecimal(product.path("price").asText()));
        }
        String key = request.path("userName").asText("").trim().toLowerCase(Locale.US);
        if (request.has("userName")) {
            if (signedIn(key, request.path("token").asText("")) == null) {
                throw refusal(401, "Your session has expired. Please sign in again.");
            }
        } else {
            JsonNode guest = request.path("guest");
            for (String field : new String[]{"fullName", "email", "phoneNumber"}) {
                if (guest.path(field).asText("").trim().isEmpty()) {
                    throw refusal(400, "A name, email address and phone number are required.");
                }
            }
        }
        ObjectNode result = mMapper.createObjectNode();
        result.put("orderNumber", String.valueOf(mNextOrderNumber++));
        result.set("storeId", store.get("id"));
        result.put("storeName", storeName);
        result.put("itemCount", request.path("items").size());
        result.put("total", total.toPlainString());
        if (request.has("userName")) {
            mOrders.computeIfAbsent(key, k -> new ArrayList<>()).add(0, result);
        }
        return mMapper.writeValueAsString(result);
    }

    private String getOrders(JsonNode request) throws IOException {
        String key = request.path("userName").asText("").trim().toLowerCase(Locale.US);
        if (signedIn(key, request.path("token").asText("")) == null) {
            throw refusal(400, "Unknown user name or token.");
        }
        ObjectNode result = mMapper.createObjectNode();
        result.putArray("orders").addAll(mOrders.getOrDefault(key, new ArrayList<>()));
        return mMapper.writeValueAsString(result);
    }

    /** The account of this user name when the token is its own, or null. */
    private ObjectNode signedIn(String key, String token) {
        ObjectNode user = mUsers.get(key);
        return user != null && !token.isEmpty() && user.get("token").asText().equals(token) ? user : null;
    }

    private List<JsonNode> readStores() throws IOException {
        if (!mDataFile.isFile()) {
            throw new IllegalStateException("No store data at " + mDataFile);
        }
        List<JsonNode> stores = new ArrayList<>();
        mMapper.readTree(mDataFile).path("stores").forEach(stores::add);
        return stores;
    }

    /** A JSON number, or a string holding one (the app sends both). */
    private static double number(JsonNode node) {
        return node.isNumber() ? node.asDouble() : Double.parseDouble(node.asText().trim());
    }

    /** A whole JSON number, or a string holding one. */
    private static long whole(JsonNode node) {
        return node.isNumber() ? node.asLong() : Long.parseLong(node.asText().trim());
    }

    private ApiProxyServer.Failure refusal(int status, String message) {
        ObjectNode body = mMapper.createObjectNode();
        body.put("status", status);
        body.put("message", message);
        return new ApiProxyServer.Failure(status, body.toString());
    }
}
