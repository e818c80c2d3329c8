// Stand-in for the API proxy (the app maker's server), written for this project. It answers the
// app's requests on this machine: GET requests from JSON files under its data folder, and the
// computed endpoints that are registered with addRoute.
package stubs.apiproxy;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A small HTTP server on localhost. A GET of /a/b is answered with the file a/b.json of the data
 * folder; a path registered with addRoute is answered by its route instead; a path ending in .png
 * with that image file of the data folder.
 *
 * Start by hand: mvn -q compile exec:java -Dexec.mainClass=stubs.apiproxy.ApiProxyServer
 * System properties: apiproxy.port (18089), apiproxy.data (stubs/data/apiproxy).
 */
public class ApiProxyServer {

    public static final int DEFAULT_PORT = 18089;

    /** Answers one request; returns the JSON body, or null for 404. */
    public interface Route {
        String answer(String method, String path, Map<String, String> query, String body) throws IOException;
    }

    /** Thrown by a route to answer with the given status and JSON body. */
    public static class Failure extends RuntimeException {

        private final int mStatus;
        private final String mBody;

        public Failure(int status, String body) {
            super(body);
            mStatus = status;
            mBody = body;
        }

        public int getStatus() {
            return mStatus;
        }

        public String getBody() {
            return mBody;
        }
    }

    private static final String STARTED_PROPERTY = "apiproxy.started";

    private static ApiProxyServer sRunning;

    private final HttpServer mServer;
    private final File mDataFolder;
    private final Map<String, Route> mRoutes = new LinkedHashMap<>();
    private final DeviceRoutes mDevices = new DeviceRoutes();
    private final List<String> mRequests = Collections.synchronizedList(new ArrayList<String>());

    public ApiProxyServer(int port, File dataFolder) throws IOException {
        mDataFolder = dataFolder;
        mServer = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        mServer.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
        addRoute(DeviceRoutes.PATH, mDevices);
        addRoute(StoreServerRoutes.PREFIX, new StoreServerRoutes(new File(dataFolder, StoreServerRoutes.DATA_FILE)));
        StoreServerPages.register(this);
        StoreRoutes.register(this);
    }

    /**
     * The server of this process, started on first use with the system properties' port and
     * data folder; null when a server of another class loader of this process already runs.
     */
    public static synchronized ApiProxyServer startShared() throws IOException {
        if (sRunning == null) {
            int port = Integer.getInteger("apiproxy.port", DEFAULT_PORT);
            File data = new File(System.getProperty("apiproxy.data", "stubs/data/apiproxy"));
            try {
                sRunning = new ApiProxyServer(port, data);
            } catch (BindException e) {
                // Robolectric loads this class once per sandbox: a server started from another
                // sandbox of this process already answers on the port.
                if (System.getProperty(STARTED_PROPERTY) != null) {
                    return null;
                }
                throw e;
            }
            WebPages.register(sRunning);
            sRunning.start();
            System.setProperty(STARTED_PROPERTY, "true");
        }
        return sRunning;
    }

    public static void main(String[] args) throws IOException {
        ApiProxyServer server = startShared();
        System.out.println("API proxy stand-in on http://localhost:" + server.getPort()
                + " serving " + server.mDataFolder.getAbsolutePath());
    }

    public void start() {
        mServer.start();
    }

    public void stop() {
        mServer.stop(0);
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    /**
     * Answers every request whose path starts with pathPrefix with route; the longest matching
     * prefix wins.
     */
    public synchronized void addRoute(String pathPrefix, Route route) {
        mRoutes.put(pathPrefix, route);
    }

    /**
     * Hands every request whose path starts with pathPrefix to handler, which answers it whole
     * (for bodies that are not JSON).
     */
    public void addHandler(String pathPrefix, HttpHandler handler) {
        mServer.createContext(pathPrefix, handler);
    }

    /** "METHOD path?query" of each request served so far, oldest first. */
    public List<String> getRequests() {
        return mRequests;
    }

    /** The devices registered for push messages. */
    public DeviceRoutes getDevices() {
        return mDevices;
    }

    public File getDataFolder() {
        return mDataFolder;
    }

    private void serve(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        String path = uri.getPath();
        String method = exchange.getRequestMethod();
        mRequests.add(method + " " + uri);
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        File image = new File(mDataFolder, path);
        if (path.endsWith(".png") && !path.contains("..") && image.isFile()) {
            respond(exchange, 200, Files.readAllBytes(image.toPath()), "image/png");
            return;
        }
        String answer;
        try {
            Route route = findRoute(path);
            if (route != null) {
                answer = route.answer(method, path, parseQuery(uri.getRawQuery()), body);
            } else {
                answer = readDataFile(path);
            }
        } catch (Failure e) {
            respond(exchange, e.getStatus(), e.getBody());
            return;
        } catch (RuntimeException e) {
            answer = null;
            respond(exchange, 400, "{\"error\":\"" + String.valueOf(e.getMessage()).replace("\"", "'") + "\"}");
            return;
        }
        if (answer == null) {
            respond(exchange, 404, "{\"error\":\"not found\"}");
        } else {
            respond(exchange, 200, answer.getBytes(StandardCharsets.UTF_8),
                    (path.endsWith(".html") ? "text/html" : "application/json") + "; charset=UTF-8");
        }
    }

    private synchronized Route findRoute(String path) {
        String best = null;
        for (String prefix : mRoutes.keySet()) {
            if (path.startsWith(prefix) && (best == null || prefix.length() > best.length())) {
                best = prefix;
            }
        }
        return best == null ? null : mRoutes.get(best);
    }

    /** The file <data>/<path>.json, or null. */
    public String readDataFile(String path) throws IOException {
        String relative = path.replaceAll("^/+|/+$", "");
        if (relative.contains("..")) {
            return null;
        }
        File file = new File(mDataFolder, relative + ".json");
        return file.isFile() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : null;
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new LinkedHashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                query.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    private static void respond(HttpExchange exchange, int status, String body) throws IOException {
        respond(exchange, status, body.getBytes(StandardCharsets.UTF_8), "application/json; charset=UTF-8");
    }

    private static void respond(HttpExchange exchange, int status, byte[] bytes, String type) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
