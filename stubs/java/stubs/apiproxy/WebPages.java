// Stand-in for the web pages the web view modules (converter, specials, Mavn, ShopWeb) load from
// the app maker's servers, written for this project. It serves the files under
// <data>/web/pages/ of the API proxy stand-in.
package stubs.apiproxy;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;
import java.util.Map;

/**
 * GET /web/pages/<path> answers with the file <data>/web/pages/<path> (the query is left to the
 * page's own script), its content type taken from the file's extension; 404 when there is no such
 * file.
 */
public class WebPages implements HttpHandler {

    public static final String PREFIX = "/web/pages/";

    private static final Map<String, String> TYPES = Map.of(
            "html", "text/html; charset=UTF-8",
            "css", "text/css; charset=UTF-8",
            "js", "application/javascript; charset=UTF-8",
            "json", "application/json; charset=UTF-8",
            "png", "image/png",
            "jpg", "image/jpeg",
            "gif", "image/gif",
            "svg", "image/svg+xml");

    private final ApiProxyServer mServer;
    private final File mFolder;

    private WebPages(ApiProxyServer server) {
        mServer = server;
        mFolder = new File(server.getDataFolder(), "web/pages");
    }

    public static void register(ApiProxyServer server) {
        server.addHandler(PREFIX, new WebPages(server));
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        mServer.getRequests().add(exchange.getRequestMethod() + " " + exchange.getRequestURI());
        String relative = exchange.getRequestURI().getPath().substring(PREFIX.length());
        File file = new File(mFolder, relative);
        byte[] body;
        int status;
        String type;
        if (relative.contains("..") || !file.isFile()) {
            status = 404;
            type = TYPES.get("html");
            body = "<html><body>Not found</body></html>".getBytes(StandardCharsets.UTF_8);
        } else {
            status = 200;
            String name = file.getName();
            String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
            type = TYPES.getOrDefault(extension, "application/octet-stream");
            body = Files.readAllBytes(file.toPath());
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
