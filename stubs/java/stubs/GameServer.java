// Stand-in for the game's HTTP server, which is not reachable here.
// Tests and the example run it on loopback; it keeps everything in memory.
package stubs;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/** In-memory game server answering the SDK's form-encoded POSTs with JSON. */
public class GameServer implements Closeable {
    private static final Gson GSON = new GsonBuilder().serializeNulls().create();

    private static class Account {
        int id;
        String username, email, password, facebookToken, notice, detailUrl;
    }

    private static class Order {
        String packageId;
        Account account;
        boolean paid;
    }

    private final HttpServer server;
    private final List<Account> accounts = new ArrayList<>();
    private final Map<String, Account> tokens = new HashMap<>();
    private final Map<String, Account> guestsByDevice = new HashMap<>();
    private final Map<String, Order> orders = new HashMap<>();
    private final Map<String, List<String[]>> catalog = new LinkedHashMap<>();
    private final Map<String, List<Map<String, String>>> received = new HashMap<>();
    private final Set<String> dropped = new HashSet<>();
    private String paymentPublicKey;
    private int guests, facebooks, orderCount;

    /** Starts listening on a free loopback port. */
    public GameServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Base URL, ending with a slash. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** Adds an account that can sign in with its email (or username) and password. */
    public synchronized void addAccount(String username, String email, String password) {
        newAccount(username, email, password);
    }

    /** Makes api/auth/me answer status "notice" for this account's tokens. */
    public synchronized void setNotice(String username, String message, String detailUrl) {
        for (Account a : accounts) {
            if (a.username.equals(username)) {
                a.notice = message;
                a.detailUrl = detailUrl;
                return;
            }
        }
        throw new IllegalArgumentException("No account " + username);
    }

    /** Sets the key served by api/mobile/app. */
    public synchronized void setPaymentPublicKey(String key) {
        paymentPublicKey = key;
    }

    /** Adds a product to the catalog under the given group. */
    public synchronized void addProduct(String group, String packageId, String image) {
        catalog.computeIfAbsent(group, g -> new ArrayList<>()).add(new String[] {packageId, image});
    }

    /** Closes the connection of each later request on the path unanswered, as a lost server would. */
    public synchronized void drop(String path) {
        dropped.add(path);
    }

    /** Params of every request received on the path (e.g. "api/mobile/install"), in order. */
    public synchronized List<Map<String, String>> received(String path) {
        return new ArrayList<>(received.getOrDefault(path, new ArrayList<>()));
    }

    /** Stops the server. */
    public void close() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().replaceFirst("^/+", "");
        Map<String, String> p = new LinkedHashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) continue;
            String[] kv = pair.split("=", 2);
            p.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        received.computeIfAbsent(path, k -> new ArrayList<>()).add(p);
        if (dropped.contains(path)) {
            exchange.close();
            return;
        }
        JsonObject reply = answer(path, p);
        byte[] out = reply == null ? "Not found".getBytes(StandardCharsets.UTF_8)
                : GSON.toJson(reply).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type",
                reply == null ? "text/plain; charset=utf-8" : "application/json; charset=utf-8");
        exchange.sendResponseHeaders(reply == null ? 404 : 200, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private JsonObject answer(String path, Map<String, String> p) {
        Account me = tokens.get(p.getOrDefault("access_token", ""));
        switch (path) {
            case "api/auth/playnow": {
                String device = p.getOrDefault("device_id", "");
                Account a = device.isEmpty() ? null : guestsByDevice.get(device);
                if (a == null) {
                    a = newAccount("guest" + ++guests, null, null);
                    if (!device.isEmpty()) guestsByDevice.put(device, a);
                }
                return signIn(a);
            }
            case "api/auth/register": {
                String user = p.getOrDefault("username", ""), email = p.getOrDefault("email", "");
                String pass = p.getOrDefault("password", "");
                if (user.isEmpty() || email.isEmpty() || pass.isEmpty())
                    return reply("error", "Username, email and password are required");
                for (Account a : accounts) {
                    if (a.username.equals(user)) return reply("error", "Username is already taken");
                    if (email.equals(a.email)) return reply("error", "Email is already taken");
                }
                return signIn(newAccount(user, email, pass));
            }
            case "api/auth/login": {
                String email = p.getOrDefault("email", ""), pass = p.getOrDefault("password", "");
                for (Account a : accounts) {
                    if ((email.equals(a.email) || email.equals(a.username)) && pass.equals(a.password))
                        return signIn(a);
                }
                return reply("error", "Wrong email or password");
            }
            case "api/auth/me": {
                if (me == null) return reply("error", "Invalid access token");
                if (me.notice != null) return reply("notice", me.notice, "detail_url", me.detailUrl);
                JsonObject r = reply("success", "Signed in as " + me.username, "username", me.username,
                        "email", me.email, "access_token", p.get("access_token"));
                r.addProperty("id", me.id);
                return r;
            }
            case "api/auth/forgotpass": {
                String user = p.getOrDefault("username", ""), email = p.getOrDefault("email", "");
                for (Account a : accounts) {
                    if (a.username.equals(user) && email.equals(a.email))
                        return reply("success", "A new password has been sent to " + email);
                }
                return reply("error", "Username and email do not match");
            }
            case "api/auth/loginbig4": {
                String fb = p.getOrDefault("big4_access_token", "");
                if (fb.isEmpty()) return reply("error", "Facebook token is missing");
                Account a = byFacebook(fb);
                if (a == null) {
                    a = newAccount("fb" + ++facebooks, null, null);
                    a.facebookToken = fb;
                }
                return signIn(a);
            }
            case "api/auth/connectbig4": {
                if (me == null) return reply("error", "Invalid access token");
                String fb = p.getOrDefault("big4_access_token", "");
                if (fb.isEmpty()) return reply("error", "Facebook token is missing");
                Account other = byFacebook(fb);
                if (other != null && other != me)
                    return reply("error", "This Facebook account is already linked to another account");
                me.facebookToken = fb;
                return reply("success", "Facebook connected");
            }
            case "api/mobile/tokenpush":
            case "api/mobile/playgame":
            case "api/mobile/install":
                return reply("success", "Recorded");
            case "api/mobile/app": {
                if (paymentPublicKey == null) return reply("error", "No payment key");
                JsonObject r = reply("success", "App settings");
                r.add("data", reply(null, null, "app_name", "Stand-in game",
                        "facebook_id", "1234567890", "payment_public_key", paymentPublicKey));
                return r;
            }
            case "api/mobile/listiap": {
                if (catalog.isEmpty()) return reply("error", "No products");
                boolean grouped = "1".equals(p.get("group"));
                JsonArray list = new JsonArray();
                for (Map.Entry<String, List<String[]>> g : catalog.entrySet()) {
                    JsonArray packages = grouped ? new JsonArray() : list;
                    for (String[] product : g.getValue())
                        packages.add(reply(null, null, "package_id", product[0], "image", product[1]));
                    if (grouped) {
                        JsonObject group = reply(null, null, "type", g.getKey());
                        group.add("packages", packages);
                        list.add(group);
                    }
                }
                JsonObject r = reply("success", "Products");
                r.add("list", list);
                return r;
            }
            case "api/mobile/createpay": {
                if (me == null) return reply("error", "Invalid access token");
                String packageId = p.getOrDefault("package_id", "");
                boolean known = false;
                for (List<String[]> g : catalog.values())
                    for (String[] product : g) known |= product[0].equals(packageId);
                if (!known) return reply("error", "Unknown product");
                Order order = new Order();
                order.packageId = packageId;
                order.account = me;
                String id = "ORD" + ++orderCount;
                orders.put(id, order);
                return reply("success", "Order created", "order_id", id);
            }
            case "api/mobile/payiap": {
                Order order = orders.get(p.getOrDefault("order_id", ""));
                if (order == null) return reply("error", "Unknown order");
                if (order.paid) return reply("error", "Order already paid");
                JsonObject receipt;
                try {
                    byte[] json = Base64.getMimeDecoder().decode(p.getOrDefault("receipt", ""));
                    receipt = GSON.fromJson(new String(json, StandardCharsets.UTF_8), JsonObject.class);
                } catch (RuntimeException e) {
                    receipt = null;
                }
                if (receipt == null) return reply("error", "Receipt cannot be read");
                if (!order.packageId.equals(text(receipt, "productId")))
                    return reply("error", "Receipt product does not match the order");
                if (text(receipt, "purchaseToken").isEmpty())
                    return reply("error", "Receipt has no purchase token");
                order.paid = true;
                return reply("success", "Payment accepted");
            }
            default:
                return null;
        }
    }

    private Account newAccount(String username, String email, String password) {
        Account a = new Account();
        a.id = accounts.size() + 1;
        a.username = username;
        a.email = email;
        a.password = password;
        accounts.add(a);
        return a;
    }

    private Account byFacebook(String token) {
        for (Account a : accounts) if (token.equals(a.facebookToken)) return a;
        return null;
    }

    private JsonObject signIn(Account a) {
        String token = UUID.randomUUID().toString();
        tokens.put(token, a);
        return reply("success", "Signed in as " + a.username, "access_token", token);
    }

    private static String text(JsonObject o, String key) {
        return o.has(key) && o.get(key).isJsonPrimitive() ? o.get(key).getAsString() : "";
    }

    /** A JSON object with "status" and "message" (left out when status is null) and string fields. */
    private static JsonObject reply(String status, String message, String... fields) {
        JsonObject r = new JsonObject();
        if (status != null) {
            r.addProperty("status", status);
            r.addProperty("message", message);
        }
        for (int i = 0; i < fields.length; i += 2) r.addProperty(fields[i], fields[i + 1]);
        return r;
    }
}
