// Stand-in for the publisher's account, sign-in, OAuth and receipt servers, under /accounts/ of the content
// stand-in. It keeps users (password MD5), application tokens, sign-in tokens with an expiry, OAuth codes and
// refresh tokens in memory and checks every request against them; store receipts are verified against the
// records of the Play Billing stand-in (BillingClient.TestStore), so nothing is paid unless a test's store
// call recorded the purchase. Print subscribers' CRNs come from <data dir>/accounts/crns.txt, the offers
// (subs/subs2.json) from <data dir>/accounts/.
package stubs.server;

import com.android.billingclient.api.BillingClient;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AccountApi implements HttpHandler {

    /** The application key the app hashes into its token request (the placeholder the code holds). */
    static final String APPLICATION_KEY = "<application-key>";
    /** How long a sign-in or access token lasts; tests of expiry shorten it. */
    public static volatile long tokenLifetimeMillis = 60 * 60 * 1000L;

    private static final class User {
        String id, email, md5Password, name, crn, claimedOrder;
    }

    private static final class Session {
        User user;
        String appToken;
        long expires;
    }

    private final File root;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, User> users = new HashMap<>();
    private final Map<String, Long> appTokens = new HashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<String, String[]> codes = new HashMap<>();
    private final Map<String, User> refreshTokens = new HashMap<>();
    private final Map<String, String> storedOrders = new HashMap<>();

    public AccountApi(File root) {
        this.root = root;
    }

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath().substring("/accounts/".length());
            Map<String, String> p = params(exchange);
            if (path.startsWith("api/2.0/economist.")) account(exchange, path.substring(18), p);
            else if (path.startsWith("subs/economist_subs/")) pugpig(exchange, path.substring(20), p);
            else if (path.startsWith("oauth/")) oauth(exchange, path.substring(6), p);
            else if (path.startsWith("google_store/")) googleStore(exchange, path.substring(13), p);
            else if (path.equals("subs/subs2.json")) send(exchange, 200, "application/json", new String(Files.readAllBytes(new File(root, "accounts/subs2.json").toPath()), StandardCharsets.UTF_8));
            else if (path.startsWith("subs/app/google")) claims(exchange, path.substring(15), p);
            else send(exchange, 404, "text/plain", "not found");
        } catch (JSONException | RuntimeException e) {
            send(exchange, 400, "text/plain", String.valueOf(e));
        } finally {
            exchange.close();
        }
    }

    // The account API: application token, new user, the user's record, print subscription (CRN) activation

    private void account(HttpExchange exchange, String call, Map<String, String> p) throws IOException, JSONException {
        switch (call) {
            case "getApplicationToken": {
                long ts = Long.parseLong(p.get("ts"));
                if (Math.abs(System.currentTimeMillis() / 1000 - ts) > 600 || !md5(APPLICATION_KEY + ts).equalsIgnoreCase(p.get("id"))) {
                    send(exchange, 403, "application/json", "{\"error\":\"invalid application\"}");
                    return;
                }
                String token = randomString(32);
                appTokens.put(token, System.currentTimeMillis() + tokenLifetimeMillis);
                send(exchange, 200, "application/json", new JSONObject().put("token", token).toString());
                return;
            }
            case "addUser": {
                String email = p.get("e"), password = p.get("p");
                if (!validAppToken(p.get("token"))) send(exchange, 401, "application/json", "{}");
                else if (email == null || !email.contains("@") || password == null || password.isEmpty()) send(exchange, 400, "application/json", "{}");
                else if (users.containsKey(email.toLowerCase())) send(exchange, 405, "application/json", "{\"error\":\"existing email\"}");
                else {
                    User user = new User();
                    user.id = String.valueOf(1000 + users.size());
                    user.email = email;
                    user.md5Password = md5(password);
                    user.name = (p.getOrDefault("gn", "") + " " + p.getOrDefault("fn", "")).trim();
                    users.put(email.toLowerCase(), user);
                    send(exchange, 200, "application/json", new JSONObject().put("user", userJson(user)).toString());
                }
                return;
            }
            case "getAuthorized": {
                User user = users.get(String.valueOf(p.get("e")).toLowerCase());
                String token = p.get("token");
                boolean ok = user != null && validAppToken(token)
                        && md5(user.md5Password.toUpperCase() + "." + token).equalsIgnoreCase(p.get("p"));
                send(exchange, ok ? 200 : 401, "application/json", ok ? userJson(user) : "{\"error\":\"not authorized\"}");
                return;
            }
            case "activateCRN": {
                if (!validAppToken(p.get("token"))) {
                    send(exchange, 401, "application/json", "{}");
                    return;
                }
                String u = String.valueOf(p.get("u"));
                String id = u.startsWith("{") ? new JSONObject(u).optString("i") : u;
                User user = null;
                for (User each : users.values()) if (each.id.equals(id)) user = each;
                String crn = String.valueOf(p.get("crn")).trim();
                String message = null;
                if (user == null) message = "Unknown user";
                else if (!printSubscribers().contains(crn)) message = "Unknown customer reference number";
                else for (User each : users.values()) if (crn.equals(each.crn) && each != user) message = "Customer reference number already activated";
                if (message == null) user.crn = crn;
                send(exchange, 200, "application/json", new JSONObject().put("valid", message == null).put("message", message == null ? "Activated" : message).toString());
                return;
            }
            default:
                send(exchange, 404, "application/json", "{}");
        }
    }

    // Pugpig sign-in protocol: XML answers

    private void pugpig(HttpExchange exchange, String method, Map<String, String> p) throws IOException, JSONException {
        Session session = sessions.get(String.valueOf(p.get("token")));
        switch (method) {
            case "sign_in": {
                User user = users.get(String.valueOf(p.get("email")).toLowerCase());
                String hash = p.containsKey("passwordhash") ? p.get("passwordhash") : p.get("password") != null ? md5(p.get("password")) : null;
                if (user == null || !user.md5Password.equalsIgnoreCase(hash)) send(exchange, 200, "text/xml", "<token message=\"Wrong email or password\"/>");
                else send(exchange, 200, "text/xml", "<token>" + signIn(user) + "</token>");
                return;
            }
            case "renew_token":
                // A known token, even expired, is exchanged once for a new one
                if (session == null) send(exchange, 200, "text/xml", "<token/>");
                else {
                    sessions.remove(p.get("token"));
                    send(exchange, 200, "text/xml", "<token>" + signIn(session.user) + "</token>");
                }
                return;
            case "register_receipt": {
                // The app's web page for linking a store subscription to the signed-in account
                String order = null;
                if (p.get("receipt") != null) {
                    JSONArray receipts = new JSONArray(new String(Base64.getMimeDecoder().decode(p.get("receipt")), StandardCharsets.UTF_8));
                    for (int i = 0; i < receipts.length(); i++) {
                        JSONObject receipt = receipts.getJSONObject(i);
                        String[] record = BillingClient.TestStore.recorded(receipt.getJSONObject("r").optString("purchaseToken"), receipt.optString("s"));
                        if (record != null && record[0].equals(BillingClient.SkuType.SUBS) && new JSONObject(record[1]).optInt("purchaseState", 1) == 0) order = new JSONObject(record[1]).optString("orderId");
                    }
                }
                if (session == null || session.expires < System.currentTimeMillis()) send(exchange, 401, "text/html", "<p>Please sign in to link your subscription.</p>");
                else if (order == null) send(exchange, 402, "text/html", "<p>No store subscription to link.</p>");
                else {
                    session.user.claimedOrder = order;
                    send(exchange, 200, "text/html", "<p>Your subscription is now linked to " + session.user.email + ".</p>");
                }
                return;
            }
            case "sign_out":
                sessions.remove(p.get("token"));
                send(exchange, 200, "text/xml", "<signed_out/>");
                return;
            case "verify_subscription":
            case "edition_credentials":
                if (session == null || session.expires < System.currentTimeMillis()) {
                    send(exchange, 401, "text/xml", "<error status=\"InvalidToken\" message=\"Please sign in again\"/>");
                    return;
                }
                boolean active = session.user.crn != null || session.user.claimedOrder != null;
                if (method.equals("verify_subscription")) {
                    send(exchange, 200, "text/xml", "<subscription state=\"" + (active ? "active" : "inactive") + "\" message=\""
                            + (active ? "Subscriber" : "No subscription for " + session.user.email) + "\"/>");
                } else {
                    send(exchange, 200, "text/xml", active ? credentials(session.user.id, p.get("product_id"))
                            : "<credentials><error status=\"SubscriptionExpired\" message=\"No active subscription\"/></credentials>");
                }
                return;
            default:
                send(exchange, 404, "text/xml", "<error status=\"NotFound\"/>");
        }
    }

    /** A token the app can read the user's details from (nonce, then email in hex, password hash, app token, time, id). */
    private String signIn(User user) {
        Session session = new Session();
        session.user = user;
        session.appToken = randomString(32);
        session.expires = System.currentTimeMillis() + tokenLifetimeMillis;
        appTokens.put(session.appToken, session.expires);
        StringBuilder hex = new StringBuilder();
        for (byte b : user.email.getBytes(StandardCharsets.UTF_8)) hex.append(String.format("%02x", b));
        String inner = "pp|" + hex + "|" + rot13(user.md5Password) + "|" + rot13(session.appToken) + "|" + System.currentTimeMillis() / 1000 + "|" + user.id;
        String token = Base64.getEncoder().encodeToString((randomString(24) + Base64.getEncoder().encodeToString(inner.getBytes(StandardCharsets.UTF_8))).getBytes(StandardCharsets.UTF_8));
        sessions.put(token, session);
        return token;
    }

    // OAuth2 with PKCE: login form, code, token exchange and refresh

    private void oauth(HttpExchange exchange, String step, Map<String, String> p) throws IOException, JSONException {
        if (step.equals("authorize")) {
            User user = users.get(String.valueOf(p.get("email")).toLowerCase());
            String redirect = p.get("redirect_uri"), challenge = p.get("code_challenge");
            if (redirect == null || challenge == null) {
                send(exchange, 400, "text/html", "<p>redirect_uri and code_challenge are required</p>");
            } else if (user == null || !user.md5Password.equalsIgnoreCase(md5(String.valueOf(p.get("password"))))) {
                String query = exchange.getRequestURI().getRawQuery();
                send(exchange, exchange.getRequestMethod().equals("POST") ? 401 : 200, "text/html", "<form method=\"post\" action=\"authorize?" + (query == null ? "" : query)
                        + "\"><input name=\"email\"><input name=\"password\" type=\"password\"><input type=\"submit\"></form>");
            } else {
                String code = randomString(24);
                codes.put(code, new String[]{user.email.toLowerCase(), challenge, String.valueOf(System.currentTimeMillis() + 60000)});
                exchange.getResponseHeaders().set("Location", redirect + (redirect.contains("?") ? "&" : "?") + "code=" + code);
                send(exchange, 302, "text/plain", "");
            }
            return;
        }
        User user = null;
        if ("authorization_code".equals(p.get("grant_type"))) {
            String[] code = codes.remove(String.valueOf(p.get("code")));
            String verifier = p.get("code_verifier");
            // This stub never reads code_challenge_method and always checks the challenge the S256
            // way: the challenge must equal the unpadded base64url SHA-256 of the verifier. Under
            // the PKCE standard, a request with no method means plain, where the verifier itself
            // must equal the challenge.
            if (code != null && verifier != null && Long.parseLong(code[2]) > System.currentTimeMillis()
                    && Base64.getUrlEncoder().withoutPadding().encodeToString(sha256(verifier)).equals(code[1])) user = users.get(code[0]);
        } else if ("refresh_token".equals(p.get("grant_type"))) {
            user = refreshTokens.remove(String.valueOf(p.get("refresh_token")));
        }
        if (user == null) {
            send(exchange, 400, "application/json", "{\"error\":\"invalid_grant\"}");
            return;
        }
        String refresh = randomString(32);
        refreshTokens.put(refresh, user);
        send(exchange, 200, "application/json", new JSONObject().put("access_token", signIn(user)).put("refresh_token", refresh)
                .put("token_type", "Bearer").put("expires_in", tokenLifetimeMillis / 1000).toString());
    }

    // Google Play receipts: each {r: purchase, s: signature} counts only if the store recorded it

    private void googleStore(HttpExchange exchange, String method, Map<String, String> p) throws IOException, JSONException {
        JSONArray receipts = new JSONArray(new String(Base64.getMimeDecoder().decode(String.valueOf(p.get("receipt"))), StandardCharsets.UTF_8));
        boolean subscribed = false;
        StringBuilder issues = new StringBuilder();
        String sku = p.get("sku");
        boolean ownsSku = false;
        for (int i = 0; i < receipts.length(); i++) {
            JSONObject receipt = receipts.getJSONObject(i);
            String[] record = BillingClient.TestStore.recorded(receipt.getJSONObject("r").optString("purchaseToken"), receipt.optString("s"));
            if (record == null || new JSONObject(record[1]).optInt("purchaseState", 1) != 0) continue;
            String product = new JSONObject(record[1]).getString("productId");
            if (record[0].equals(BillingClient.SkuType.SUBS)) subscribed = true;
            else issues.append("<issue>").append(product).append("</issue>");
            ownsSku |= product.equalsIgnoreCase(sku);
        }
        if (method.equals("verify_subscription")) {
            send(exchange, 200, "text/xml", "<subscription state=\"" + (subscribed ? "active" : "inactive") + "\" message=\""
                    + (subscribed ? "Subscribed through Google Play" : "No verified subscription") + "\">"
                    + (subscribed ? "" : "<issues>" + issues + "</issues>") + "</subscription>");
        } else if (method.equals("edition_credentials")) {
            send(exchange, 200, "text/xml", subscribed || ownsSku ? credentials(String.valueOf(p.get("uuid")), sku)
                    : "<credentials><error status=\"PurchaseCancelled\" message=\"No verified purchase of " + sku + "\"/></credentials>");
        } else {
            send(exchange, 404, "text/xml", "<error status=\"NotFound\"/>");
        }
    }

    // Purchases reported by the app (stored once per order), then claimed by a signed-in user

    private void claims(HttpExchange exchange, String rest, Map<String, String> p) throws IOException, JSONException {
        if (rest.isEmpty()) {
            JSONObject purchase = new JSONObject(String.valueOf(p.get("payload")));
            String[] record = BillingClient.TestStore.recorded(purchase.optString("purchaseToken"), null);
            String order = purchase.optString("orderId");
            if (record == null) send(exchange, 402, "application/json", "{\"error\":\"purchase not found at the store\"}");
            else if (storedOrders.containsKey(order)) send(exchange, 403, "application/json", "{\"error\":\"duplicate\"}");
            else {
                storedOrders.put(order, null);
                send(exchange, 201, "application/json", "{}");
            }
            return;
        }
        String order = rest.replaceAll("^/|/claim$", "");
        JSONObject userJson = new JSONObject(String.valueOf(p.get("userjson")));
        User user = users.get(userJson.optString("u").toLowerCase());
        if (user == null || !user.id.equals(userJson.optString("i")) || !storedOrders.containsKey(order)) {
            send(exchange, 404, "application/json", "{\"error\":\"unknown user or order\"}");
        } else if (storedOrders.get(order) != null && !storedOrders.get(order).equals(user.id)) {
            send(exchange, 409, "application/json", "{\"error\":\"claimed by another user\"}");
        } else {
            storedOrders.put(order, user.id);
            user.claimedOrder = order;
            send(exchange, 200, "application/json", "{}");
        }
    }

    // Helpers

    private String credentials(String userId, String product) {
        return "<credentials><userid>" + userId + "</userid><password>" + md5(userId + "|" + product + "|" + randomString(8)) + "</password></credentials>";
    }

    private static String userJson(User user) throws JSONException {
        return new JSONObject().put("i", user.id).put("u", user.email).put("s", user.crn != null || user.claimedOrder != null ? "subscriber" : "registered")
                .put("t", String.valueOf(System.currentTimeMillis() / 1000)).put("h", user.name).toString();
    }

    private boolean validAppToken(String token) {
        Long expires = token == null ? null : appTokens.get(token);
        return expires != null && expires >= System.currentTimeMillis();
    }

    private List<String> printSubscribers() throws IOException {
        return Files.readAllLines(new File(root, "accounts/crns.txt").toPath());
    }

    private static Map<String, String> params(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String part : (exchange.getRequestURI().getRawQuery() == null ? "" : exchange.getRequestURI().getRawQuery()).concat("&").concat(body).split("&")) {
            int eq = part.indexOf('=');
            if (eq > 0) params.put(URLDecoder.decode(part.substring(0, eq), "UTF-8"), URLDecoder.decode(part.substring(eq + 1), "UTF-8"));
        }
        return params;
    }

    private String randomString(int length) {
        StringBuilder s = new StringBuilder();
        while (s.length() < length) s.append("ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz23456789".charAt(random.nextInt(56)));
        return s.toString();
    }

    private static String rot13(String s) {
        StringBuilder sb = new StringBuilder();
        for (char c : s.toCharArray()) {
            if ((c >= 'a' && c <= 'm') || (c >= 'A' && c <= 'M')) c += 13;
            else if ((c >= 'n' && c <= 'z') || (c >= 'N' && c <= 'Z')) c -= 13;
            sb.append(c);
        }
        return sb.toString();
    }

    private static String md5(String s) {
        StringBuilder hex = new StringBuilder();
        for (byte b : digest("MD5", s)) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    private static byte[] sha256(String s) {
        return digest("SHA-256", s);
    }

    private static byte[] digest(String algorithm, String s) {
        try {
            return MessageDigest.getInstance(algorithm).digest(s.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(status, status == 302 ? -1 : bytes.length);
        if (status != 302) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
    }
}
