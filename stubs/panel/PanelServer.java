/*
 * Stand-in for the IPTV panel that the app searches (it can't be had here): a small server on the
 * JDK's own HTTP server. It checks the username and password and answers player_api.php for the
 * live, movie and series lists, and xmltv.php with the programme guide, from a catalog folder.
 *
 * Run: java stubs/panel/PanelServer.java PORT CATALOG_FOLDER USERNAME PASSWORD
 */
package panel;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PanelServer {

    static final List<String> ACTIONS = List.of("get_live_streams", "get_vod_streams", "get_series");

    public static HttpServer start(int port, Path catalog, String username, String password) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/player_api.php", exchange -> {
            Map<String, String> query = query(exchange);
            if (!username.equals(query.get("username")) || !password.equals(query.get("password"))) {
                send(exchange, 200, "application/json", "{\"user_info\":{\"auth\":0}}".getBytes(StandardCharsets.UTF_8));
            } else if (ACTIONS.contains(query.get("action"))) {
                // Only the username, password and action parameters are read here, so any other
                // filter, such as a category, is ignored and the whole stored list file for the
                // action is returned, whereas a real panel can narrow the list by category.
                send(exchange, 200, "application/json", Files.readAllBytes(catalog.resolve(query.get("action") + ".json")));
            } else {
                send(exchange, 404, "text/plain", new byte[0]);
            }
        });
        server.createContext("/xmltv.php", exchange -> {
            Map<String, String> query = query(exchange);
            if (!username.equals(query.get("username")) || !password.equals(query.get("password"))) {
                send(exchange, 401, "text/plain", new byte[0]);
            } else {
                send(exchange, 200, "application/xml", Files.readAllBytes(catalog.resolve("xmltv.xml")));
            }
        });
        server.start();
        return server;
    }

    static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] parts = pair.split("=", 2);
            query.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                    parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
        }
        return query;
    }

    static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), Path.of(args[1]), args[2], args[3]);
        System.out.println("IPTV panel stand-in on http://127.0.0.1:" + args[0]);
    }
}
