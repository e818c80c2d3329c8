// Stand-in for the API proxy's store endpoints and for the web storefronts the integrated store
// modules point at, written for this project. Everything is answered from the store files
// <data>/stores/<storeName>.json: {"name", "store": <the store record>, "products": [{id, name,
// price}], "pages": {<page>: text}}, price written the way the store shows amounts.
package stubs.apiproxy;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The store routes of the API proxy stand-in:
 * GET /2/app/<appId>/module/<moduleID>/store/<storeName>: the store record (cart_url, javascript,
 * thousands_seperator, decimal_mark, currency{symbol, designator}), for a module that exists;
 * GET .../store/<storeName>/products/autocomplete?limit=&prefix=: a JSON array of at most limit
 * product names starting with prefix, ignoring case;
 * GET /web/<storeName>/<page>.html: the store's web pages: store (the product list), search
 * (?query=), product (?pid=), cart (?pid= puts that product in it), order-confirmation
 * (?order=&total=) and the text pages of "pages".
 * Other paths under /2/app/ are answered from the data files as before.
 */
public class StoreRoutes {

    private static final Pattern STORE_PATH =
            Pattern.compile("^/2/app/([^/]+)/module/([^/]+)/store/([^/]+?)(/products/autocomplete)?/?$");
    private static final Pattern PAGE_PATH = Pattern.compile("^/web/([^/]+)/([a-z-]+)\\.html$");

    private final ApiProxyServer mServer;
    private final ObjectMapper mMapper = new ObjectMapper();
    private final AtomicInteger mLastOrder = new AtomicInteger(1000);

    private StoreRoutes(ApiProxyServer server) {
        mServer = server;
    }

    public static void register(ApiProxyServer server) {
        final StoreRoutes routes = new StoreRoutes(server);
        server.addRoute("/2/app/", new ApiProxyServer.Route() {
            @Override
            public String answer(String method, String path, Map<String, String> query, String body) throws IOException {
                return routes.answerApi(path, query);
            }
        });
        server.addRoute("/web/", new ApiProxyServer.Route() {
            @Override
            public String answer(String method, String path, Map<String, String> query, String body) throws IOException {
                return routes.answerPage(path, query);
            }
        });
    }

    /** The store file, or null when there is no such store. */
    private JsonNode readStore(String storeName) throws IOException {
        File file = new File(mServer.getDataFolder(), "stores/" + storeName + ".json");
        return storeName.contains("..") || !file.isFile() ? null : mMapper.readTree(file);
    }

    private String answerApi(String path, Map<String, String> query) throws IOException {
        Matcher m = STORE_PATH.matcher(path);
        if (!m.matches()) {
            return mServer.readDataFile(path);
        }
        JsonNode store = readStore(m.group(3));
        if (store == null || mServer.readDataFile("/2/app/" + m.group(1) + "/module/" + m.group(2)) == null) {
            return null;
        }
        if (m.group(4) == null) {
            return mMapper.writeValueAsString(store.get("store"));
        }
        int limit = Integer.parseInt(query.get("limit"));
        String prefix = query.getOrDefault("prefix", "").toLowerCase(Locale.ROOT);
        ArrayNode names = mMapper.createArrayNode();
        for (JsonNode product : store.get("products")) {
            String name = product.get("name").asText();
            if (names.size() < limit && name.toLowerCase(Locale.ROOT).startsWith(prefix)) {
                names.add(name);
            }
        }
        return mMapper.writeValueAsString(names);
    }

    private String answerPage(String path, Map<String, String> query) throws IOException {
        Matcher m = PAGE_PATH.matcher(path);
        JsonNode store = m.matches() ? readStore(m.group(1)) : null;
        if (store == null) {
            return null;
        }
        StringBuilder html = new StringBuilder();
        switch (m.group(2)) {
            case "store":
            case "search":
                String app = query.getOrDefault("app", ""), type = query.getOrDefault("type", "");
                String words = query.getOrDefault("query", "").toLowerCase(Locale.ROOT);
                html.append("<form action=\"search.html\"><input type=\"hidden\" name=\"app\" value=\"")
                        .append(escape(app)).append("\"><input type=\"hidden\" name=\"type\" value=\"")
                        .append(escape(type)).append("\"><input type=\"search\" name=\"query\" value=\"")
                        .append(escape(words)).append("\"></form><ul>");
                for (JsonNode product : store.get("products")) {
                    if (product.get("name").asText().toLowerCase(Locale.ROOT).contains(words)) {
                        html.append("<li><a href=\"product.html?pid=").append(product.get("id").asLong())
                                .append("\">").append(escape(product.get("name").asText())).append("</a> ")
                                .append(escape(product.get("price").asText())).append("</li>");
                    }
                }
                html.append("</ul>");
                break;
            case "product":
                JsonNode product = findProduct(store, query.get("pid"));
                if (product == null) {
                    return null;
                }
                html.append("<h1>").append(escape(product.get("name").asText())).append("</h1><p>")
                        .append(escape(product.get("price").asText())).append("</p><a href=\"cart.html?pid=")
                        .append(product.get("id").asLong()).append("\">Add to cart</a>");
                break;
            case "cart":
                JsonNode item = findProduct(store, query.get("pid"));
                if (item == null) {
                    html.append("<p>Your cart is empty.</p>");
                } else {
                    String total = item.get("price").asText();
                    html.append("<p>").append(escape(item.get("name").asText())).append(" ").append(escape(total))
                            .append("</p><a href=\"order-confirmation.html?order=").append(mLastOrder.incrementAndGet())
                            .append("&amp;total=").append(URLEncoder.encode(total, StandardCharsets.UTF_8))
                            .append("\">Place order</a>");
                }
                break;
            case "order-confirmation":
                html.append("<h1>Thank you for your order</h1><p>Order ").append(escape(query.getOrDefault("order", "")))
                        .append(", total ").append(escape(query.getOrDefault("total", ""))).append("</p>");
                break;
            default:
                JsonNode text = store.path("pages").get(m.group(2));
                if (text == null) {
                    return null;
                }
                html.append("<p>").append(escape(text.asText())).append("</p>");
        }
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + escape(store.get("name").asText())
                + "</title></head><body><header>" + escape(store.get("name").asText()) + " <a href=\""
                + escape(store.get("store").get("cart_url").asText()) + "\">Cart</a></header>" + html
                + "<footer>" + escape(store.get("name").asText()) + "</footer></body></html>";
    }

    /** The product whose id is pid, or null. */
    private static JsonNode findProduct(JsonNode store, String pid) {
        for (JsonNode product : store.get("products")) {
            if (product.get("id").asText().equals(pid)) {
                return product;
            }
        }
        return null;
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
