// Stand-in for the Binny's store server's web pages (app 2669's category listings, module 93's
// "Web Link" traits, and its product search, the "HawkSearch Account" trait), written for this
// project from the app's callers. The pages are made from the stores and products in
// store-server.json in the API proxy's data folder.
package stubs.apiproxy;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * GET /store-server/catalog/&lt;category&gt;?storeId=N: the products of that category that store N
 * carries; GET /store-server/search?upc=X&amp;storeId=N: the product with that barcode and whether
 * store N carries it. A product the store carries has an "Add to cart" link to
 * /store-server/cart/add?upc=X, which the app keeps for itself. 404 for an unknown category.
 */
public class StoreServerPages implements HttpHandler {

    public static final String CATALOG = StoreServerRoutes.PREFIX + "catalog/";
    public static final String SEARCH = StoreServerRoutes.PREFIX + "search";
    public static final String CART_ADD = StoreServerRoutes.PREFIX + "cart/add";

    private final ApiProxyServer mServer;
    private final File mDataFile;
    private final ObjectMapper mMapper = new ObjectMapper();

    private StoreServerPages(ApiProxyServer server) {
        mServer = server;
        mDataFile = new File(server.getDataFolder(), StoreServerRoutes.DATA_FILE);
    }

    public static void register(ApiProxyServer server) {
        StoreServerPages pages = new StoreServerPages(server);
        server.addHandler(CATALOG, pages);
        server.addHandler(SEARCH, pages);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        mServer.getRequests().add(exchange.getRequestMethod() + " " + exchange.getRequestURI());
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        JsonNode data = mMapper.readTree(mDataFile);
        JsonNode store = findStore(data, query.get("storeId"));
        String page;
        if (path.startsWith(CATALOG)) {
            page = catalog(data, path.substring(CATALOG.length()), store);
        } else {
            page = product(data, query.get("upc"), store);
        }
        int status = page == null ? 404 : 200;
        byte[] body = (page == null ? page("Not found", "<p>There is no such page.</p>") : page)
                .getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private String catalog(JsonNode data, String category, JsonNode store) {
        StringBuilder rows = new StringBuilder();
        boolean known = false;
        for (JsonNode product : data.path("products")) {
            if (product.path("category").asText().equals(category)) {
                known = true;
                if (store != null && carries(product, store)) {
                    rows.append("<li>").append(productLine(product)).append(" ").append(addLink(product)).append("</li>");
                }
            }
        }
        if (!known) {
            return null;
        }
        if (store == null) {
            return page(category, "<p>Choose a store to see what it carries.</p>");
        }
        return page(category + " at " + storeName(store), rows.length() == 0
                ? "<p>This store has nothing in " + escape(category) + " right now.</p>"
                : "<ul>" + rows + "</ul>");
    }

    private String product(JsonNode data, String upc, JsonNode store) {
        for (JsonNode product : data.path("products")) {
            if (product.path("upc").asText().equals(upc)) {
                String where;
                if (store == null) {
                    where = "<p>Choose a store to see if it carries this.</p>";
                } else if (carries(product, store)) {
                    where = "<p>In stock at " + escape(storeName(store)) + ". " + addLink(product) + "</p>";
                } else {
                    where = "<p>Not sold at " + escape(storeName(store)) + ".</p>";
                }
                return page(product.path("name").asText(), "<p>" + productLine(product) + "</p>" + where);
            }
        }
        return page("Not found", "<p>No product has the barcode " + escape(String.valueOf(upc)) + ".</p>");
    }

    /** A product without a "stores" list is sold everywhere. */
    static boolean carries(JsonNode product, JsonNode store) {
        if (!product.has("stores")) {
            return true;
        }
        for (JsonNode id : product.get("stores")) {
            if (id.asLong() == store.get("id").asLong()) {
                return true;
            }
        }
        return false;
    }

    private static JsonNode findStore(JsonNode data, String storeId) {
        for (JsonNode store : data.path("stores")) {
            if (store.get("id").asText().equals(storeId)) {
                return store;
            }
        }
        return null;
    }

    private static String storeName(JsonNode store) {
        return store.path("address").path("name").asText();
    }

    private static String productLine(JsonNode product) {
        return "<b>" + escape(product.path("name").asText()) + "</b> $" + escape(product.path("price").asText());
    }

    private static String addLink(JsonNode product) {
        return "<a href=\"" + CART_ADD + "?upc=" + escape(product.path("upc").asText()) + "\">Add to cart</a>";
    }

    private static String page(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">"
                + "<title>" + escape(title) + "</title></head><body><h2>" + escape(title) + "</h2>" + body + "</body></html>";
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return query;
    }
}
