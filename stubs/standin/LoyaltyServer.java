// Stand-in for the loyalty API (https://api-store1.loyalty.example/, api-store2..., dev.pos.example/loyalty/)
// that ModeController calls with Basic auth (the API key as user name); written from what
// ModeController sends and reads. It keeps cards (holder, status, bonus balance in kopecks, the
// discount and accrual percents of the card's scheme), pre-checks and confirmed checks:
// card-user-info, availability, pre-check (per-item discounts, bonus the check may take) and
// check-confirm (takes the bonus paid, accrues on the money paid); and a client's registration
// that binds an issued card (check-phone, registration with an SMS code, registration-confirm giving
// the client's token, set-card, profile). The SMS the client would get is kept in lastSms.
// Start: java -cp <classpath> standin.LoyaltyServer <trust store to write> <api key> [port]
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public final class LoyaltyServer {
    /** A card: status 3 may pay with bonus; balance in kopecks; no guid while no client holds it. */
    public static final class Card {
        public String guid, firstName, lastName, phone;
        public int status = 3, discountPercent, accrualPercent;
        public long balance;
    }

    public final Map<String, Card> cards = new LinkedHashMap<>();
    /** The requests received, in order: "METHOD path body". */
    public final List<String> received = new ArrayList<>();
    private final Map<String, Object[]> preChecks = new LinkedHashMap<>();
    /** Registered clients by phone: {guid, token}; SMS registrations by id: {phone, code}. */
    private final Map<String, String[]> clients = new LinkedHashMap<>();
    private final List<String[]> registrations = new ArrayList<>();
    /** The text of the last SMS sent to a registering client. */
    public String lastSms;
    private final String apiKey;
    private final HttpsServer server;

    public LoyaltyServer(File trustStore, String apiKey, int port) throws Exception {
        this.apiKey = apiKey;
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(SelfSignedTls.serverContext(trustStore,
                "api-store1.loyalty.example", "api-store2.loyalty.example", "dev.pos.example")));
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws Exception {
        new LoyaltyServer(new File(args[0]), args[1], args.length > 2 ? Integer.parseInt(args[2]) : 443);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().replaceFirst("^/loyalty/", "/");
        String body = new String(DeviceApiServer.readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
        int status = 200;
        JSONObject reply;
        try {
            synchronized (this) {
                received.add(exchange.getRequestMethod() + " " + path + " " + body);
                System.out.println("loyalty: " + received.get(received.size() - 1));
                String auth = exchange.getRequestHeaders().getFirst("Authorization");
                String user = auth == null ? "" : new String(Base64.getDecoder().decode(auth.replaceFirst("^Basic ", "")), StandardCharsets.UTF_8);
                String phone = clientOf(user);
                if (!user.equals(apiKey + ":") && phone == null) {
                    status = 401;
                    reply = failure(401, "authorization", "wrong API key");
                } else {
                    reply = answer(path, form(body), phone);
                }
            }
        } catch (Exception e) {
            reply = failure(400, "request", String.valueOf(e.getMessage()));
        }
        byte[] data = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data);
        }
    }

    /** The phone of the client whose token is the Basic user name, or null. */
    private String clientOf(String user) {
        for (Map.Entry<String, String[]> c : clients.entrySet()) {
            if (user.equals(c.getValue()[1] + ":")) {
                return c.getKey();
            }
        }
        return null;
    }

    private JSONObject answer(String path, Map<String, String> f, String client) throws Exception {
        Matcher m;
        if (path.equals("/v2/client/check-phone")) {
            return ok(new JSONObject().put("is_exist", clients.containsKey(f.get("phone"))));
        }
        if (path.equals("/v2.1/client/registration")) {
            String code = String.valueOf(1000 + new java.util.Random().nextInt(9000));
            registrations.add(new String[] {f.get("phone"), code});
            lastSms = "Code " + code;
            return ok(new JSONObject().put("sms_id", registrations.size()));
        }
        if (path.equals("/v2.1/client/registration-confirm")) {
            int id = Integer.parseInt(f.get("sms_id"));
            if (id < 1 || id > registrations.size() || !registrations.get(id - 1)[1].equals(f.get("code"))) {
                return failure(422, "code", "wrong SMS code");
            }
            String phone = registrations.get(id - 1)[0];
            String[] c = {"g-" + phone, java.util.UUID.randomUUID().toString()};
            clients.put(phone, c);
            return ok(new JSONObject().put("token", c[1]));
        }
        if (path.equals("/v2/client/card/set-card") || path.equals("/v2/client/profile")) {
            if (client == null) {
                return failure(401, "token", "client token needed");
            }
            Card card = path.endsWith("set-card") ? cards.get(f.get("number")) : null;
            if (path.endsWith("set-card") && (card == null || card.guid != null)) {
                return failure(422, "number", "card cannot be bound");
            }
            for (Card c : cards.values()) {
                if (c == card || client.equals(c.phone)) {
                    c.guid = clients.get(client)[0];
                    c.phone = client;
                    c.firstName = f.containsKey("first_name") ? f.get("first_name") : c.firstName;
                    c.lastName = f.containsKey("last_name") ? f.get("last_name") : c.lastName;
                }
            }
            return ok(new JSONObject());
        }
        if ((m = Pattern.compile("/v2/partner/operation/user/(\\d+)/card-user-info").matcher(path)).matches()) {
            Card card = cards.get(m.group(1));
            if (card == null || card.guid == null) {
                return failure(404, "card", "card not found");
            }
            JSONObject user = new JSONObject().put("guid", card.guid).put("first_name", card.firstName).put("last_name", card.lastName);
            JSONObject account = new JSONObject().put("balance", String.valueOf(card.balance)).put("avialable", String.valueOf(card.balance))
                    .put("available", String.valueOf(card.balance));
            return ok(new JSONObject().put("user_data", user).put("accounts_data", new JSONArray().put(account))
                    .put("cards_data", new JSONArray().put(new JSONObject().put("number", m.group(1)).put("status", card.status))));
        }
        if ((m = Pattern.compile("/v2/client/card/(\\d+)/availability").matcher(path)).matches()) {
            // an issued card no client holds yet is available for registration
            Card card = cards.get(m.group(1));
            return ok(new JSONObject().put("availability", card != null && card.guid == null ? 1 : 0));
        }
        if (path.equals("/v2/partner/operation/pre-check")) {
            Card card = f.containsKey("card") ? cards.get(f.get("card")) : null;
            JSONArray details = new JSONArray(f.get("receipt_details"));
            JSONArray discounts = new JSONArray();
            long total = 0;
            for (int i = 0; i < details.length(); i++) {
                JSONObject item = details.getJSONObject(i);
                BigDecimal sum = new BigDecimal(item.getString("prod_sum"));
                BigDecimal discount = card == null ? BigDecimal.ZERO
                        : sum.multiply(BigDecimal.valueOf(card.discountPercent)).divide(BigDecimal.valueOf(100), 2, RoundingMode.HALF_UP);
                discounts.put(new JSONObject().put("prod_code", item.getString("prod_code")).put("discount", discount.toPlainString()));
                total += sum.subtract(discount).movePointRight(2).longValueExact();
            }
            String id = "pc" + (preChecks.size() + 1);
            preChecks.put(id, new Object[] {card, Long.parseLong(f.get("receipt_bonus_amount")), total, false});
            JSONObject pre = new JSONObject().put("pre_check_id", id).put("receipt_details", discounts)
                    .put("max_payment_bonus_check", card == null || card.status != 3 ? 0 : total)
                    .put("balance_available", card == null ? 0 : card.balance);
            return ok(new JSONObject().put("pre_check", pre));
        }
        if (path.equals("/v2/partner/operation/check-confirm")) {
            Object[] pre = preChecks.get(f.get("pre_check_id"));
            if (pre == null) {
                return failure(404, "pre_check_id", "pre-check not found");
            }
            if ((Boolean) pre[3]) {
                return failure(409, "pre_check_id", "already confirmed");
            }
            Card card = (Card) pre[0];
            long bonus = (Long) pre[1], total = (Long) pre[2];
            if (card != null && bonus > card.balance) {
                return failure(422, "receipt_bonus_amount", "not enough bonus");
            }
            pre[3] = true;
            JSONObject result = new JSONObject();
            if (card != null) {
                long accrued = (total - bonus) * card.accrualPercent / 100;
                card.balance += accrued - bonus;
                result.put("bonus_accrued", String.valueOf(accrued)).put("bonus_acquired", String.valueOf(accrued)).put("bonus_balance", String.valueOf(card.balance))
                        .put("balance_available", String.valueOf(card.balance));
            }
            return ok(result.put("check_number", f.get("check_number")));
        }
        return failure(404, "path", "unknown operation " + path);
    }

    private static Map<String, String> form(String body) throws Exception {
        Map<String, String> f = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                f.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return f;
    }

    private static JSONObject ok(JSONObject data) throws Exception {
        return new JSONObject().put("success", true).put("data", data);
    }

    private static JSONObject failure(int status, String field, String message) {
        try {
            return new JSONObject().put("success", false).put("status", status)
                    .put("data", new JSONArray().put(new JSONObject().put("field", field).put("message", message)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
