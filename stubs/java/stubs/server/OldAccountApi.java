// Stand-in for the older app's account and subscription API (uk.co.priraro.api.Intents): app
// tokens, log-in, registration, authorisation, user details, CRN activation, password reset,
// subscription options, purchase completion and entitlement claims. It keeps users, tokens,
// purchases and claims in memory; its settings (known CRNs, token lifetime in seconds, products
// sold per region) are read on each request from <data dir>/digitaleditions/accounts.properties:
// crn.<CRN>=<country ISO>, token.ttl=<seconds>, products.<REGION>=<productId>:<label>,...
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * handle is synchronized, so one request at a time reads or changes the in-memory maps of users,
 * tokens, CRNs, purchases, claims and resets. The call name is the path after /api/. The calls
 * token, users, password/reset, GET subscriptions, subscriptions/complete, entitlements and
 * activate need no app token. The calls login, authorized and GET user need a token from POST
 * token that has not yet expired. Parameters join the query string with a form body or a flat JSON
 * body, and the body wins when both give the same name. A user's key is the user JSON that login
 * or registration returned, and byKey reads its "u". Access level only goes up: a claim raises it
 * to at least DIGITAL, and a CRN sets it to PRINT. Any RuntimeException, such as a token.ttl that
 * is not a number, becomes a 400 carrying its message.
 */
public class OldAccountApi implements HttpHandler {

    /** Access levels of the app's SubscriberTypeEnum: free, digital, print. */
    private static final int FREE = 0, DIGITAL = 2, PRINT = 3;

    private static class User {
        final int id;
        final String email, password;
        int accessLevel = FREE;

        User(int id, String email, String password) {
            this.id = id;
            this.email = email;
            this.password = password;
        }

        String json() {
            return "{\"u\":\"" + id + "\",\"s\":" + (accessLevel != FREE) + "}";
        }
    }

    private final File settings;
    private final Map<String, User> users = new LinkedHashMap<String, User>();
    private final Map<String, Long> tokens = new HashMap<String, Long>();
    private final Map<String, String> crnsUsed = new HashMap<String, String>();
    /** order id -> purchase JSON, as completed by the app */
    private final Map<String, String> purchases = new HashMap<String, String>();
    /** order id -> user id that claimed it */
    private final Map<String, Integer> claims = new HashMap<String, Integer>();
    private final Map<String, Integer> resets = new HashMap<String, Integer>();

    public OldAccountApi(File root) {
        settings = new File(root, "digitaleditions/accounts.properties");
    }

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String call = path.substring(path.indexOf("/api/") + 5);
            Map<String, String> in = params(exchange);
            Properties config = config();
            String post = exchange.getRequestMethod().equals("POST") ? call : "";
            if (post.equals("token")) {
                String token = UUID.randomUUID().toString();
                tokens.put(token, System.currentTimeMillis()
                        + 1000L * Long.parseLong(config.getProperty("token.ttl", "3600")));
                send(exchange, 200, "{\"token\":\"" + token + "\"}");
            } else if (post.equals("users")) {
                addUser(exchange, in);
            } else if (post.equals("password/reset")) {
                User user = users.get(lower(in.get("email")));
                if (user == null) {
                    send(exchange, 404, "unknown e-mail");
                } else {
                    resets.merge(user.email, 1, Integer::sum);
                    send(exchange, 200, "sent");
                }
            } else if (call.equals("subscriptions") && post.isEmpty()) {
                send(exchange, 200, options(config));
            } else if (post.equals("subscriptions/complete")) {
                complete(exchange, in.get("purchase"), config);
            } else if (post.equals("entitlements")) {
                claim(exchange, in);
            } else if (post.equals("activate")) {
                activate(exchange, in, config);
            } else if (!tokenValid(in.get("app_token"))) {
                send(exchange, 401, "no valid application token");
            } else if (post.equals("login")) {
                User user = users.get(lower(in.get("email")));
                if (user == null || !user.password.equals(in.get("password"))) {
                    send(exchange, 400, "invalid credentials");
                } else {
                    send(exchange, 200, user.json());
                }
            } else if (post.equals("authorized")) {
                User user = users.get(lower(in.get("username")));
                boolean subscriber = user != null && user.password.equals(in.get("password")) && user.accessLevel != FREE
                        || purchases.containsKey(in.get("token"));
                send(exchange, 200, String.valueOf(subscriber));
            } else if (call.equals("user") && post.isEmpty()) {
                User user = byKey(in.get("key"));
                if (user == null) {
                    send(exchange, 404, "unknown user");
                } else {
                    send(exchange, 200, "{\"access_level\":" + user.accessLevel + "}");
                }
            } else {
                send(exchange, 404, "no such call");
            }
        } catch (RuntimeException e) {
            send(exchange, 400, String.valueOf(e.getMessage()));
        } finally {
            exchange.close();
        }
    }

    private void addUser(HttpExchange exchange, Map<String, String> in) throws IOException {
        String email = lower(in.get("email"));
        String password = in.get("password");
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+") || password == null || password.length() < 8
                || isEmpty(in.get("first_name")) || isEmpty(in.get("last_name"))) {
            send(exchange, 400, "invalid registration");
        } else if (users.containsKey(email)) {
            send(exchange, 405, "e-mail already registered");
        } else {
            User user = new User(users.size() + 1, email, password);
            users.put(email, user);
            send(exchange, 200, "{\"user\":" + user.json() + "}");
        }
    }

    /** A CRN the settings name activates once, for a known user, making them a print subscriber. */
    private void activate(HttpExchange exchange, Map<String, String> in, Properties config) throws IOException {
        User user = byKey(in.get("key"));
        String crn = in.get("crn") == null ? "" : in.get("crn").trim();
        String message;
        boolean valid = false;
        if (user == null) {
            message = "log in first";
        } else if (config.getProperty("crn." + crn) == null) {
            message = "unknown customer reference number";
        } else if (crnsUsed.containsKey(crn) && !crnsUsed.get(crn).equals(user.email)) {
            message = "customer reference number already in use";
        } else {
            crnsUsed.put(crn, user.email);
            user.accessLevel = PRINT;
            valid = true;
            message = "activated";
        }
        send(exchange, 200, "{\"valid\":" + valid + ",\"message\":\"" + message + "\"}");
    }

    /** Records a purchase of a product on sale with an order id: 201, 403 when already recorded. */
    private void complete(HttpExchange exchange, String purchaseJson, Properties config) throws IOException {
        String orderId = field(purchaseJson, "orderId");
        if (orderId == null || !options(config).contains("\"productId\":\"" + field(purchaseJson, "productId") + "\"")) {
            send(exchange, 400, "product not sold");
        } else if (purchases.containsKey(orderId)) {
            send(exchange, 403, "purchase already recorded");
        } else {
            purchases.put(orderId, purchaseJson);
            send(exchange, 201, "recorded");
        }
    }

    /** Links a recorded purchase to a user once: 201, 404 for an unknown order or user, 409 when claimed. */
    private void claim(HttpExchange exchange, Map<String, String> in) throws IOException {
        String orderId = in.get("orderId");
        User user = byKey(in.get("key"));
        if (user == null || !purchases.containsKey(orderId)) {
            send(exchange, 404, "unknown purchase or user");
        } else if (claims.containsKey(orderId) && claims.get(orderId) != user.id) {
            send(exchange, 409, "claimed by another user");
        } else {
            claims.put(orderId, user.id);
            user.accessLevel = Math.max(user.accessLevel, DIGITAL);
            send(exchange, 201, "claimed");
        }
    }

    /** {"<REGION>":[{"productId":"..","label":".."},..],..} */
    private String options(Properties config) {
        StringBuilder options = new StringBuilder();
        for (String key : config.stringPropertyNames()) {
            if (key.startsWith("products.")) {
                StringBuilder region = new StringBuilder();
                for (String product : config.getProperty(key).split(",")) {
                    String[] idAndLabel = product.split(":", 2);
                    region.append(region.length() == 0 ? "" : ",").append("{\"productId\":\"").append(idAndLabel[0])
                            .append("\",\"label\":\"").append(idAndLabel[1]).append("\"}");
                }
                options.append(options.length() == 0 ? "" : ",").append('"').append(key.substring(9)).append("\":[")
                        .append(region).append(']');
            }
        }
        return "{" + options + "}";
    }

    /** A string or number member of a flat JSON object, or null. */
    private static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*(?:\"([^\"]*)\"|([-\\w.]+))").matcher(json == null ? "" : json);
        return !m.find() ? null : m.group(1) != null ? m.group(1) : m.group(2);
    }

    private boolean tokenValid(String token) {
        Long expiry = token == null ? null : tokens.get(token);
        return expiry != null && expiry > System.currentTimeMillis();
    }

    /** The user named by the "u" of a user JSON the app sends as its key. */
    private User byKey(String key) {
        String id = field(key, "u");
        for (User user : users.values()) {
            if (String.valueOf(user.id).equals(id)) return user;
        }
        return null;
    }

    private Properties config() throws IOException {
        Properties config = new Properties();
        if (settings.isFile()) {
            try (InputStream in = new FileInputStream(settings)) {
                config.load(in);
            }
        }
        return config;
    }

    /** Query parameters, then a form body or the members of a JSON body. */
    private static Map<String, String> params(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<String, String>();
        decode(exchange.getRequestURI().getRawQuery(), params);
        byte[] body = exchange.getRequestBody().readAllBytes();
        String text = new String(body, StandardCharsets.UTF_8).trim();
        if (text.startsWith("{")) {
            Matcher m = Pattern.compile("\"(\\w+)\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(text);
            while (m.find()) params.put(m.group(1), m.group(2).replaceAll("\\\\(.)", "$1"));
        } else {
            decode(text, params);
        }
        return params;
    }

    private static void decode(String form, Map<String, String> into) {
        if (form == null || form.isEmpty()) return;
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    private static String lower(String s) {
        return s == null ? "" : s.trim().toLowerCase();
    }

    private static boolean isEmpty(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", body.startsWith("{") ? "application/json" : "text/plain");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
