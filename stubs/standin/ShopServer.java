// Stand-in for the web shop's till API that DefaultInputHandler calls (the server and API key come
// from a good's description "server<TAB>apiKey"); written from what DefaultInputHandler sends and
// reads. It keeps the shop's codes (discount, gift certificate or order, each as the JSON object the
// check request answers with) and which codes a printed check redeemed.
// GET /index.php?route=api/smpos/check&code=C and route=api/smpos/print_labels&type&total&discount&code,
// header cc_api_key. Start: java -cp <classpath> standin.ShopServer <port> <api key> [code=json ...]
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public final class ShopServer {
    /** Code to {"result": "add-discount" | "add-certificate" | "add-order", "discount" | "order": {...}}. */
    public final Map<String, JSONObject> codes = new LinkedHashMap<>();
    public final Set<String> redeemed = new HashSet<>();
    /** The queries received, in order. */
    public final List<String> received = new ArrayList<>();
    private final String apiKey;
    private final HttpServer server;

    public ShopServer(int port, String apiKey) throws IOException {
        this.apiKey = apiKey;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/index.php", this::handle);
        server.start();
    }

    public static void main(String[] args) throws Exception {
        ShopServer s = new ShopServer(Integer.parseInt(args[0]), args[1]);
        for (int i = 2; i < args.length; i++) {
            s.codes.put(args[i].substring(0, args[i].indexOf('=')), new JSONObject(args[i].substring(args[i].indexOf('=') + 1)));
        }
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> q = new LinkedHashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : (query == null ? "" : query).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        JSONObject reply;
        try {
            synchronized (this) {
                received.add(q + " key=" + exchange.getRequestHeaders().getFirst("cc_api_key"));
                System.out.println("shop: " + received.get(received.size() - 1));
                if (!apiKey.equals(exchange.getRequestHeaders().getFirst("cc_api_key"))) {
                    reply = error("wrong API key");
                } else if ("api/smpos/check".equals(q.get("route"))) {
                    reply = check(q.get("code"));
                } else if ("api/smpos/print_labels".equals(q.get("route"))) {
                    reply = printLabels(q);
                } else {
                    reply = error("unknown route " + q.get("route"));
                }
            }
        } catch (Exception e) {
            reply = error(String.valueOf(e.getMessage()));
        }
        byte[] data = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data);
        }
    }

    private JSONObject check(String code) throws Exception {
        JSONObject entry = codes.get(code);
        if (entry == null) {
            return error("code " + code + " not found");
        }
        if (redeemed.contains(code)) {
            return error("code " + code + " already used");
        }
        return new JSONObject(entry.toString());
    }

    /** The check was printed: its codes are redeemed, and the label text says what was applied. */
    private JSONObject printLabels(Map<String, String> q) throws Exception {
        String code = q.get("code");
        JSONObject entry = codes.get(code);
        if (entry == null) {
            return new JSONObject().put("result", "info-msg").put("msg", "total " + q.get("total") + ", discount " + q.get("discount"));
        }
        redeemed.add(code);
        JSONObject detail = entry.has("order") ? entry.getJSONObject("order") : entry.getJSONObject("discount");
        return new JSONObject().put("result", "print").put("msg", detail.optString("description") + " " + code
                + ": total " + q.get("total") + ", discount " + q.get("discount"));
    }

    private static JSONObject error(String message) {
        try {
            return new JSONObject().put("error", new JSONObject().put("message", message));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
