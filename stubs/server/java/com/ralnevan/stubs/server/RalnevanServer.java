/*
 * One synchronized handler serves each request in turn: it reads the exchange in full, logs it in
 * received, and hands it to route, which dispatches on the method plus the first path segment.
 * Pages, files and analytics are answered before the signature check, and sign-in, registration,
 * name validation and game lookups before the signed-in check; leaderboards and bank calls go to
 * their own methods. State lives in the mutable data JSON, the in-memory sessions and files maps,
 * and one serial counter that numbers avatars, credits and debits, while the list and object
 * helpers create missing arrays and objects on first use. Any exception becomes a 500 error reply,
 * and start must run before host or stop, because server stays null until then.
 */
package com.ralnevan.stubs.server;

import com.ralnevan.stubs.market.StoreStandIn;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * STAND-IN of the platform's servers (social, bank, web pages, analytics), which are not rebuilt:
 * a JDK HttpServer on a loopback port that answers every call the SDK makes to them, from memory.
 * Requests must carry the game's OAuth PLAINTEXT signature (else 401); user calls also need the
 * signed-in user's token (oauth_token, or the ralnevan_session cookie set at sign-in; else 401).
 * Errors are {"error": code, "error_msg": text[, "data": [..]]}.
 * Its state is the JSON it was started with, changed by the calls it receives:
 * <pre>
 * {"game": {"consumer_key", "consumer_secret", "app_key"},
 *  "users": [{"id", "nickname", "password", "email", "hasApp", ..., "friends": [ids], "balance": n,
 *             "social": {"facebook": id}, "appdata": {k: v}, "blacklist": [ids]}],
 *  "leaderboards": [{"id", "title", "reverse", "allowLowerScore", ..., "scores": [{"userId", "value"}]}],
 *  "games": [{"appKey", "name", ..., "badges": [{"icon_url"}]}], "campaigns": [..],
 *  "reward_codes": {code: {"inviter": id, "payload": ".."}}, "messages": [..], "system_messages": [..],
 *  "profanity": [words], "bank": {"currency", "currency_icon_url", "items": [{"sku", "value", "display_name",
 *             "product_id" (0: a coin pack)...}]}}
 * </pre>
 * Calls add "debits", "credits", "invites", "analytics" and the like. Every request is listed in
 * {@link #received}. Tests and the example start it and point the SDK at it:
 * {@code server = new RalnevanServer(seed).start(); System.setProperty("ralnevan.host", server.host());}
 */
public final class RalnevanServer implements HttpHandler {
    private static final List<String> PUBLIC_USER_FIELDS = Arrays.asList("id", "nickname", "displayName", "aboutMe",
            "thumbnailUrl", "hasApp", "firstName", "lastName", "email");
    private static final Pattern AUTH_PARAM = Pattern.compile("(\\w+)=\"([^\"]*)\"");

    /** The state: the seed, changed by the calls. */
    public final JSONObject data;
    /** Each call received: method, path, query, authorization, cookie, body. */
    public final List<JSONObject> received = new CopyOnWriteArrayList<JSONObject>();
    private final Map<String, String> sessions = new HashMap<String, String>();
    private final Map<String, byte[]> files = new HashMap<String, byte[]>();
    private HttpServer server;
    private int serial;

    public RalnevanServer(String seed) throws JSONException {
        data = new JSONObject(seed);
    }

    public RalnevanServer start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this);
        server.start();
        return this;
    }

    /** The value for the ralnevan.host system property. */
    public String host() {
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** An answer: status, content type, body, and the session cookie to set (or null). */
    private static final class Reply {
        final int status;
        final String type;
        final byte[] body;
        String cookie;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        final String method = exchange.getRequestMethod();
        final String path = exchange.getRequestURI().getPath().replaceFirst("^/+", "");
        final Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
        final byte[] raw = readAll(exchange.getRequestBody());
        final String text = new String(raw, StandardCharsets.UTF_8);
        final String type = exchange.getRequestHeaders().getFirst("Content-Type");
        final Map<String, String> form = type != null && type.startsWith("application/x-www-form-urlencoded")
                ? form(text) : Collections.<String, String>emptyMap();
        final String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        final String cookie = exchange.getRequestHeaders().getFirst("Cookie");
        Reply reply;
        try {
            received.add(new JSONObject().put("method", method).put("path", path)
                    .putOpt("query", exchange.getRequestURI().getRawQuery()).putOpt("authorization", authorization)
                    .putOpt("cookie", cookie).put("body", text));
            reply = route(method, path.split("/", -1), query, form, text, raw, authorization, cookie,
                    exchange.getRequestHeaders().getFirst("Host"));
        } catch (Exception e) {
            reply = error(500, e.toString());
        }
        if (reply.cookie != null) {
            exchange.getResponseHeaders().add("Set-Cookie", "ralnevan_session=" + reply.cookie + "; Path=/");
        }
        exchange.getResponseHeaders().add("Content-Type", reply.type);
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        final OutputStream out = exchange.getResponseBody();
        out.write(reply.body);
        out.close();
    }

    private Reply route(String method, String[] p, Map<String, String> q, Map<String, String> f,
            String text, byte[] raw, String authorization, String cookie, String host)
            throws JSONException {
        final String call = method + " " + p[0];
        final int n = p.length;
        // Calls without the game's signature: web pages, images, analytics (its events name the game).
        if (call.equals("GET android") && n == 5 && p[3].equals("pages")) {
            return new Reply(200, "text/html; charset=utf-8", ("<html><head><title>" + p[4] + "</title></head><body><h1>"
                    + p[4] + "</h1><p>" + p[2] + "</p></body></html>").getBytes(StandardCharsets.UTF_8));
        }
        if (call.equals("GET files")) {
            final byte[] file = files.get(String.join("/", p));
            return file != null ? new Reply(200, "application/octet-stream", file) : error(404, "no such file");
        }
        final JSONObject game = data.getJSONObject("game");
        if (call.equals("POST analytics")) {
            final JSONArray events = new JSONArray(text);
            for (int i = 0; i < events.length(); i++) {
                if (!game.getString("app_key").equals(events.getJSONObject(i).optString("app_key"))) {
                    return error(401, "unknown game");
                }
                list("analytics").put(events.get(i));
            }
            return json(new JSONObject());
        }
        final Map<String, String> auth = new HashMap<String, String>();
        final Matcher m = AUTH_PARAM.matcher(authorization != null ? authorization : "");
        while (m.find()) {
            auth.put(m.group(1), m.group(2));
        }
        if (!game.getString("consumer_key").equals(auth.get("oauth_consumer_key"))
                || !(game.getString("consumer_secret") + "&").equals(auth.get("oauth_signature"))) {
            return error(401, "unknown game");
        }
        String token = auth.get("oauth_token");
        if (token == null && cookie != null) {
            final Matcher c = Pattern.compile("ralnevan_session=([^;]*)").matcher(cookie);
            token = c.find() ? c.group(1) : null;
        }
        final JSONObject me = token != null && sessions.containsKey(token) ? user(sessions.get(token)) : null;

        // Calls that need no signed-in user.
        if (call.equals("POST session")) {
            return login(f);
        }
        if (call.equals("POST users") && n == 1) {
            return register(f);
        }
        if (call.equals("POST password_resets")) {
            if (findUser("email", f.get("email")) == null) {
                return error(404, "unknown e-mail");
            }
            list("password_resets").put(f.get("email"));
            return json(new JSONObject());
        }
        if (call.equals("GET users") && n == 2 && p[1].equals("validate")) {
            final String field = q.containsKey("nickname") ? "nickname" : "email";
            final String value = q.get(field);
            if (value == null || value.isEmpty() || findUser(field, value) != null) {
                final JSONArray suggestions = new JSONArray();
                for (int i = 1; field.equals("nickname") && value != null && suggestions.length() < 3; i++) {
                    if (findUser("nickname", value + i) == null) {
                        suggestions.put(value + i);
                    }
                }
                return json(new JSONObject().put("available", false).put("suggestions", suggestions));
            }
            return json(new JSONObject().put("available", true));
        }
        if (call.equals("GET games")) {
            if (n == 1) {
                return json(new JSONObject().put("games", list("games")));
            }
            final JSONObject g = find(list("games"), "appKey", p[1]);
            if (g == null) {
                return error(404, "no game " + p[1]);
            }
            return json(n == 3 && p[2].equals("badges")
                    ? new JSONObject().put("list", new JSONArray().put(new JSONObject().put("badges", g.optJSONArray("badges"))))
                    : new JSONObject().put("game", g));
        }
        if (me == null) {
            return error(401, "not signed in");
        }

        if (call.equals("GET session")) {
            return signedIn(me, token);
        }
        if (call.equals("DELETE session")) {
            sessions.remove(token);
            final Reply reply = json(new JSONObject());
            reply.cookie = "";
            return reply;
        }
        if (p[0].equals("users") && n >= 2) {
            final JSONObject u = p[1].equals("@me") ? me : user(p[1]);
            if (n == 3 && p[2].equals("avatar") && method.equals("POST")) {
                if (u != me) {
                    return error(403, "not your avatar");
                }
                final String name = "files/avatars/" + me.getString("id") + "/" + (++serial);
                files.put(name, raw);
                me.put("thumbnailUrl", "http://" + host + "/" + name);
                return new Reply(200, "text/plain; charset=utf-8", me.getString("thumbnailUrl").getBytes(StandardCharsets.UTF_8));
            }
            if (u == null) {
                return error(404, "no user " + p[1]);
            }
            if (n == 2) {
                return json(pub(u));
            }
            if (n == 3 && p[2].equals("friends")) {
                final List<JSONObject> friends = new ArrayList<JSONObject>();
                for (Object id : iterable(u.optJSONArray("friends"))) {
                    final JSONObject friend = user(id.toString());
                    if (friend != null && (!"1".equals(q.get("with_game")) || friend.optBoolean("hasApp"))) {
                        friends.add(pub(friend));
                    }
                }
                return json(paged(friends, q));
            }
        }
        if (call.equals("GET users")) {
            final List<JSONObject> users = new ArrayList<JSONObject>();
            for (String id : split(q.get("ids"))) {
                if (user(id) != null) {
                    users.add(pub(user(id)));
                }
            }
            return json(paged(users, q));
        }
        if (method.equals("PUT") && n == 1) {
            if (p[0].isEmpty()) {
                me.put("device_token", f.get("device_token"));
                return json(new JSONObject());
            }
            if (!p[0].equals(me.getString("id"))) {
                return error(403, "not your profile");
            }
            for (Map.Entry<String, String> e : f.entrySet()) {
                final String key = camelCase(e.getKey());
                if (PUBLIC_USER_FIELDS.contains(key) && !key.equals("id")) {
                    me.put(key, e.getValue());
                } else if (key.equals("badgeId")) {
                    me.put("thumbnailUrl", e.getValue());
                }
            }
            if (q.containsKey("social_account[social_type]")) {
                social(me).put(q.get("social_account[social_type]"), q.get("social_account[social_id]"));
            }
            return json(pub(me));
        }
        if (call.equals("POST invites")) {
            if (f.containsKey("user_id") && user(f.get("user_id")) == null) {
                return error(404, "no user " + f.get("user_id"));
            }
            list("invites").put(new JSONObject(f).put("from", me.getString("id")));
            return json(new JSONObject());
        }
        if (p[0].equals("appdata") && n == 2) {
            final JSONObject u = p[1].equals("@me") ? me : user(p[1]);
            if (u == null) {
                return error(404, "no user " + p[1]);
            }
            final JSONObject appdata = object(u, "appdata");
            if (method.equals("GET")) {
                final JSONObject entries = new JSONObject();
                for (String key : q.containsKey("keys") ? split(q.get("keys")) : keys(appdata)) {
                    entries.putOpt(key, appdata.opt(key));
                }
                return json(new JSONObject().put("entries", entries));
            }
            if (u != me) {
                return error(403, "not your data");
            }
            final JSONArray keys = new JSONArray();
            if (method.equals("PUT")) {
                for (Map.Entry<String, String> e : f.entrySet()) {
                    appdata.put(e.getKey(), e.getValue());
                    keys.put(e.getKey());
                }
            } else {
                for (String key : split(q.get("keys"))) {
                    if (appdata.remove(key) != null) {
                        keys.put(key);
                    }
                }
            }
            return json(new JSONObject().put("keys", keys));
        }
        if (call.equals("GET blacklist") && n == 2) {
            final JSONObject u = p[1].equals("@me") ? me : user(p[1]);
            if (u == null) {
                return error(404, "no user " + p[1]);
            }
            final List<JSONObject> entries = new ArrayList<JSONObject>();
            for (Object id : iterable(u.optJSONArray("blacklist"))) {
                if (!q.containsKey("target") || q.get("target").equals(id.toString())) {
                    entries.add(new JSONObject().put("targetId", id.toString()));
                }
            }
            return json(paged(entries, q));
        }
        if (call.equals("POST profanity")) {
            final String words = " " + f.get("text").toLowerCase(Locale.US).replaceAll("[^\\p{L}\\p{N}]+", " ") + " ";
            boolean valid = true;
            for (Object word : iterable(data.optJSONArray("profanity"))) {
                valid &= !words.contains(" " + word.toString().toLowerCase(Locale.US) + " ");
            }
            return json(new JSONObject().put("valid", valid));
        }
        if (call.equals("POST oauth") && n == 2 && p[1].equals("authorize")) {
            final String verifier = UUID.randomUUID().toString();
            object(data, "authorized").put(f.get("token"), verifier);
            return json(new JSONObject().put("verifier", verifier));
        }
        if (p[0].equals("leaderboards")) {
            return leaderboards(method, p, q, f, me);
        }
        if (p[0].equals("notifications") && n == 2) {
            if (p[1].equals("settings")) {
                if (method.equals("PUT")) {
                    me.put("notifications_enabled", Boolean.parseBoolean(f.get("enabled")));
                }
                return json(new JSONObject().put("enabled", me.optBoolean("notifications_enabled", true)));
            }
            final JSONObject to = user(p[1]);
            if (to == null) {
                return error(404, "no user " + p[1]);
            }
            if (!to.optBoolean("notifications_enabled", true)) {
                return error(403, "notifications are off");
            }
            final JSONObject payload = new JSONObject(text);
            list(to, "notifications").put(new JSONObject().put("from", me.getString("id")).put("payload", payload));
            return json(new JSONObject().put("payload", payload));
        }
        if (call.equals("GET rewards") && n == 2 && p[1].equals("campaigns")) {
            return json(list("campaigns"));
        }
        if (call.equals("POST rewards") && n == 4 && p[1].equals("codes") && p[2].equals("redeem")) {
            final JSONObject code = object(data, "reward_codes").optJSONObject(p[3]);
            if (code == null) {
                return error(404, "no reward code " + p[3]);
            }
            if (code.getString("inviter").equals(me.getString("id"))) {
                return error(400, "own reward code");
            }
            code.put("redemptions", code.optInt("redemptions") + 1);
            return json(new JSONObject().put("inviter", new JSONObject().put("id", code.getString("inviter"))
                    .put("redemptions", code.getInt("redemptions"))).put("payload", code.optString("payload")));
        }
        if (call.equals("GET messages")) {
            return json(list("messages"));
        }
        if (call.equals("POST cpi")) {
            list("cpi_pings").put(new JSONObject(f));
            return json(new JSONObject());
        }
        if (p[0].equals("bank")) {
            return bank(method, p, q, text, me);
        }
        return error(404, "no call " + method + " " + String.join("/", p));
    }

    /** log in: user name and password, or a social account (106: its e-mail is taken, 117: a new e-mail). */
    private Reply login(Map<String, String> f) throws JSONException {
        if (f.containsKey("social_type")) {
            for (Object u : iterable(data.optJSONArray("users"))) {
                if (f.get("social_id").equals(social((JSONObject) u).optString(f.get("social_type"), null))) {
                    return signedIn((JSONObject) u, null);
                }
            }
            final JSONArray email = new JSONArray().put(f.get("email"));
            return findUser("email", f.get("email")) != null ? error(400, 106, "e-mail address taken", email)
                    : error(400, 117, "new e-mail address", email);
        }
        final JSONObject u = findUser("nickname", f.get("username"));
        if (u == null || !u.optString("password").equals(f.get("password"))) {
            return error(403, "wrong user name or password");
        }
        return signedIn(u, null);
    }

    private Reply register(Map<String, String> f) throws JSONException {
        final String nickname = f.containsKey("username") ? f.get("username") : f.get("nickname");
        if (nickname == null || nickname.isEmpty() || findUser("nickname", nickname) != null) {
            return error(409, "nickname taken");
        }
        if (f.get("email") != null && findUser("email", f.get("email")) != null) {
            return error(409, "e-mail address taken");
        }
        long id = 0;
        for (Object u : iterable(data.optJSONArray("users"))) {
            id = Math.max(id, Long.parseLong(((JSONObject) u).getString("id")));
        }
        final JSONObject u = new JSONObject().put("id", String.valueOf(id + 1)).put("nickname", nickname)
                .put("displayName", nickname).put("hasApp", true).put("balance", 0).put("friends", new JSONArray());
        for (Map.Entry<String, String> e : f.entrySet()) {
            if (e.getKey().startsWith("social_account[")) {
                continue;
            }
            u.put(camelCase(e.getKey()), e.getValue());
        }
        if (f.containsKey("social_account[social_type]")) {
            social(u).put(f.get("social_account[social_type]"), f.get("social_account[social_id]"));
        }
        list("users").put(u);
        return signedIn(u, null);
    }

    /** The sign-in answer; a new session unless token names the current one. */
    private Reply signedIn(JSONObject u, String token) throws JSONException {
        if (token == null) {
            token = UUID.randomUUID().toString();
            sessions.put(token, u.getString("id"));
        }
        final Reply reply = json(new JSONObject().put("user", pub(u)).put("access_token", token)
                .put("system_messages", list("system_messages")));
        reply.cookie = token;
        return reply;
    }

    private Reply leaderboards(String method, String[] p, Map<String, String> q,
            Map<String, String> f, JSONObject me) throws JSONException {
        if (p.length == 1) {
            final JSONArray entries = new JSONArray();
            for (Object lb : iterable(data.optJSONArray("leaderboards"))) {
                if (!q.containsKey("ids") || split(q.get("ids")).contains(((JSONObject) lb).getString("id"))) {
                    entries.put(withoutScores((JSONObject) lb));
                }
            }
            return json(new JSONObject().put("entries", entries));
        }
        final JSONObject lb = find(list("leaderboards"), "id", p[1]);
        if (lb == null) {
            return error(404, "no leaderboard " + p[1]);
        }
        if (p.length == 2) {
            return json(withoutScores(lb));
        }
        final JSONArray scores = list(lb, "scores");
        if (p.length == 4 && p[3].equals("@me") && !method.equals("GET")) {
            final JSONObject old = find(scores, "userId", me.getString("id"));
            if (method.equals("DELETE")) {
                if (old == null) {
                    return error(404, "no score");
                }
                scores.remove(index(scores, old));
                return json(new JSONObject());
            }
            final double value = Double.parseDouble(f.get("value"));
            if (old == null) {
                scores.put(new JSONObject().put("userId", me.getString("id")).put("value", value).put("updated", now()));
            } else if (lb.optBoolean("allowLowerScore")
                    || (lb.optBoolean("reverse") ? value < old.getDouble("value") : value > old.getDouble("value"))) {
                old.put("value", value).put("updated", now());
            }
        }
        final List<JSONObject> ranked = new ArrayList<JSONObject>();
        for (Object s : iterable(scores)) {
            ranked.add((JSONObject) s);
        }
        final int order = lb.optBoolean("reverse") ? 1 : -1;
        ranked.sort((a, b) -> order * Double.compare(a.optDouble("value"), b.optDouble("value")));
        final List<JSONObject> out = new ArrayList<JSONObject>();
        final JSONArray friends = me.optJSONArray("friends");
        for (int i = 0; i < ranked.size(); i++) {
            final JSONObject s = ranked.get(i);
            final String userId = s.getString("userId");
            if (p.length == 4 && !userId.equals(p[3].equals("@me") ? me.getString("id") : p[3])
                    || "1".equals(q.get("friends")) && !userId.equals(me.getString("id")) && !contains(friends, userId)) {
                continue;
            }
            out.add(new JSONObject().put("userId", userId).put("value", s.getDouble("value")).put("rank", i + 1)
                    .put("updated", s.optString("updated", now())).put("displayValue", String.format(Locale.US,
                            "%." + lb.optInt("scorePrecision") + "f", s.getDouble("value")) + " " + lb.optString("unit")));
        }
        if (p.length == 4) {
            return out.isEmpty() ? error(404, "no score") : json(out.get(0));
        }
        return json(paged(out, q));
    }

    private Reply bank(String method, String[] p, Map<String, String> q, String text,
            JSONObject me) throws JSONException {
        final JSONObject bank = object(data, "bank");
        final String call = method + " " + String.join("/", p);
        if (call.equals("GET bank/balance")) {
            return json(new JSONObject().put("balance", me.optInt("balance")).put("currency", bank.optString("currency"))
                    .put("currency_icon_url", bank.optString("currency_icon_url")));
        }
        if (call.startsWith("GET bank/items")) {
            if (p.length == 3) {
                final JSONObject item = find(list(bank, "items"), "sku", p[2]);
                return item != null ? json(new JSONObject().put("item", item)) : error(404, "no item " + p[2]);
            }
            final JSONArray items = new JSONArray();
            for (Object item : iterable(list(bank, "items"))) {
                if (!q.containsKey("product_id") || q.get("product_id").equals(((JSONObject) item).optString("product_id", "1"))) {
                    items.put(item);
                }
            }
            return json(new JSONObject().put("items", items));
        }
        if (call.equals("POST bank/credit")) {
            final JSONObject body = new JSONObject(text);
            final JSONObject item = find(list(bank, "items"), "sku", body.getJSONObject("item").getString("sku"));
            if (item == null || !body.has("receipt") || !paid(new JSONObject(body.getString("receipt")), item.getString("sku"))
                    || find(list(bank, "credits"), "receipt", body.getString("receipt")) != null) {
                return json(new JSONObject().put("success", false)
                        .put("error_msg", item == null ? "bank.errors.invalid_item" : "bank.errors.invalid_payment"));
            }
            final String id = "C" + (++serial);
            me.put("balance", me.optInt("balance") + item.optInt("value") * body.getJSONObject("item").optInt("quantity", 1));
            list(bank, "credits").put(body.put("id", id).put("userId", me.getString("id")));
            return json(new JSONObject().put("success", true).put("transaction_id", id));
        }
        if (call.equals("GET bank/debit")) {
            final JSONArray ids = new JSONArray();
            for (Object t : iterable(list(bank, "debits"))) {
                final JSONObject debit = (JSONObject) t;
                if (debit.getString("userId").equals(me.getString("id"))
                        && !Arrays.asList("closed", "canceled").contains(debit.getString("state"))) {
                    ids.put(debit.getString("id"));
                }
            }
            return json(new JSONObject().put("transactions", ids));
        }
        if (call.equals("POST bank/debit/@app")) {
            final JSONObject body = new JSONObject(text);
            final JSONArray items = new JSONArray();
            for (Object o : iterable(body.getJSONArray("items"))) {
                final JSONObject line = (JSONObject) o;
                final JSONObject item = find(list(bank, "items"), "sku", line.getJSONObject("item").getString("sku"));
                if (item == null) {
                    return error(404, "no item " + line.getJSONObject("item").getString("sku"));
                }
                items.put(new JSONObject().put("quantity", line.optInt("quantity", 1)).put("item", new JSONObject()
                        .put("id", item.getString("sku")).put("name", item.optString("display_name"))
                        .put("price", item.optInt("value")).put("description", item.optString("description"))
                        .put("imageUrl", item.optString("image_url"))));
            }
            final JSONObject debit = new JSONObject().put("id", "D" + (++serial)).put("userId", me.getString("id"))
                    .put("state", "new").put("comment", body.optString("comment")).put("items", items)
                    .put("published", now()).put("updated", now());
            list(bank, "debits").put(debit);
            return json(debit);
        }
        if (p.length == 4 && p[1].equals("debit") && p[2].equals("@app")) {
            final JSONObject debit = find(list(bank, "debits"), "id", p[3]);
            if (debit == null || !debit.getString("userId").equals(me.getString("id"))) {
                return error(404, "no transaction " + p[3]);
            }
            if (method.equals("PUT")) {
                final String state = q.get("state");
                int total = 0;
                for (Object line : iterable(debit.getJSONArray("items"))) {
                    total += ((JSONObject) line).getInt("quantity") * ((JSONObject) line).getJSONObject("item").getInt("price");
                }
                if (state.equals("authorized") && !debit.getString("state").equals("authorized")) {
                    if (me.optInt("balance") < total) {
                        return error(402, "bank.errors.insufficient_balance");
                    }
                    me.put("balance", me.optInt("balance") - total);
                } else if (state.equals("cancel") && debit.getString("state").equals("authorized")) {
                    me.put("balance", me.optInt("balance") + total);
                }
                debit.put("state", state.equals("cancel") ? "canceled" : state).put("updated", now());
            }
            return json(debit);
        }
        return error(404, "no call " + call);
    }

    /** Whether the store confirms the receipt's signature and its data holds a purchased order of that pack. */
    private static boolean paid(JSONObject receipt, String sku) throws JSONException {
        if (!StoreStandIn.confirms(receipt.optString("data"), receipt.optString("signature"))) {
            return false;
        }
        for (Object order : iterable(new JSONObject(receipt.getString("data")).getJSONArray("orders"))) {
            if (((JSONObject) order).getInt("purchaseState") == 0 && sku.equals(((JSONObject) order).getString("productId"))) {
                return true;
            }
        }
        return false;
    }

    private JSONObject user(String id) throws JSONException {
        return find(list("users"), "id", id);
    }

    private JSONObject findUser(String field, String value) throws JSONException {
        return value != null ? find(list("users"), field, value) : null;
    }

    private static JSONObject pub(JSONObject u) throws JSONException {
        final JSONObject copy = new JSONObject();
        for (String key : PUBLIC_USER_FIELDS) {
            copy.putOpt(key, u.opt(key));
        }
        return copy;
    }

    private static JSONObject withoutScores(JSONObject lb) throws JSONException {
        final JSONObject copy = new JSONObject(lb.toString());
        copy.remove("scores");
        return copy;
    }

    private static JSONObject social(JSONObject u) throws JSONException {
        return object(u, "social");
    }

    /** {"start", "count": the total, "entries"} of the page that query's start and count ask for. */
    private static JSONObject paged(List<JSONObject> all, Map<String, String> q) throws JSONException {
        final int start = Math.min(all.size(), q.containsKey("start") ? Integer.parseInt(q.get("start")) : 0);
        final int count = q.containsKey("count") ? Integer.parseInt(q.get("count")) : all.size();
        return new JSONObject().put("start", start).put("count", all.size())
                .put("entries", new JSONArray(all.subList(start, Math.min(all.size(), start + count))));
    }

    private static Reply json(Object body) {
        return new Reply(200, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static Reply error(int status, String message) {
        return error(status, status, message, null);
    }

    private static Reply error(int status, int code, String message, JSONArray data) {
        try {
            final Reply reply = json(new JSONObject().put("error", code).put("error_msg", message).putOpt("data", data));
            return new Reply(status, reply.type, reply.body);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    private JSONArray list(String name) throws JSONException {
        return list(data, name);
    }

    private static JSONArray list(JSONObject owner, String name) throws JSONException {
        if (!owner.has(name)) {
            owner.put(name, new JSONArray());
        }
        return owner.getJSONArray(name);
    }

    private static JSONObject object(JSONObject owner, String name) throws JSONException {
        if (!owner.has(name)) {
            owner.put(name, new JSONObject());
        }
        return owner.getJSONObject(name);
    }

    private static JSONObject find(JSONArray array, String field, String value) throws JSONException {
        for (Object o : iterable(array)) {
            if (o instanceof JSONObject && value.equals(((JSONObject) o).optString(field, null))) {
                return (JSONObject) o;
            }
        }
        return null;
    }

    private static int index(JSONArray array, Object o) throws JSONException {
        for (int i = 0; i < array.length(); i++) {
            if (array.get(i) == o) {
                return i;
            }
        }
        return -1;
    }

    private static boolean contains(JSONArray array, String value) throws JSONException {
        for (Object o : iterable(array)) {
            if (o.toString().equals(value)) {
                return true;
            }
        }
        return false;
    }

    private static List<Object> iterable(JSONArray array) throws JSONException {
        final List<Object> items = new ArrayList<Object>();
        for (int i = 0; array != null && i < array.length(); i++) {
            items.add(array.get(i));
        }
        return items;
    }

    private static List<String> keys(JSONObject object) {
        final List<String> keys = new ArrayList<String>();
        for (final Iterator<String> it = object.keys(); it.hasNext();) {
            keys.add(it.next());
        }
        return keys;
    }

    private static List<String> split(String list) {
        return list == null || list.isEmpty() ? Collections.<String>emptyList() : Arrays.asList(list.split(","));
    }

    private static String camelCase(String key) {
        final StringBuilder out = new StringBuilder();
        for (String part : key.split("_")) {
            out.append(out.length() == 0 ? part : Character.toUpperCase(part.charAt(0)) + part.substring(1));
        }
        return out.toString();
    }

    private static String now() {
        return new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).format(new java.util.Date());
    }

    private static Map<String, String> form(String text) {
        final Map<String, String> map = new java.util.LinkedHashMap<String, String>();
        for (String pair : text == null || text.isEmpty() ? new String[0] : text.split("&")) {
            final int eq = pair.indexOf('=');
            map.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
        return map;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final byte[] buffer = new byte[8192];
        for (int read; (read = in.read(buffer)) > 0;) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }
}
