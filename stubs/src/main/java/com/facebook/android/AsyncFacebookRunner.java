/*
 * Answers Facebook requests on a new thread per call, with no network access: logout ends the
 * token's session, and request serves only GET me, DELETE me/permissions and one friends FQL
 * query, with any other request answered by an error body.
 */
package com.facebook.android;

import android.content.Context;
import android.os.Bundle;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for Facebook's request service (not rebuilt; see {@link Facebook}): answers on a
 * background thread, from the account whose session the Facebook object's token opens, with a JSON
 * body; a failed request answers {"error":{"message":...}}.
 */
public class AsyncFacebookRunner {

    /** The friends of the user, with the columns chosen, optionally ordered and paged. */
    private static final Pattern FRIENDS = Pattern.compile(
            "SELECT (.+) FROM user WHERE uid IN \\( SELECT uid2 FROM friend WHERE uid1 = me\\(\\) \\)"
            + "(?: ORDER BY (\\w+) (ASC|DESC))?(?: LIMIT (\\d+),(\\d+))?");

    private final Facebook facebook;

    public AsyncFacebookRunner(Facebook facebook) {
        this.facebook = facebook;
    }

    /** Ends the session of the Facebook object's token, and the object forgets the token. */
    public void logout(Context context, RequestListener listener) {
        // The context is ignored, and the listener always gets a fixed success body.
        new Thread() {
            @Override
            public void run() {
                if (Facebook.user(facebook.getAccessToken()) != null) {
                    Facebook.end(Facebook.LOGGED_OUT);
                }
                facebook.setAccessToken(null);
                facebook.setAccessExpires(0);
                listener.onComplete("{\"success\":true}", null);
            }
        }.start();
    }

    public void request(Bundle params, RequestListener listener) {
        request(null, params, "GET", listener, null);
    }

    public void request(String graphPath, RequestListener listener) {
        request(graphPath, new Bundle(), "GET", listener, null);
    }

    public void request(String graphPath, Bundle params, RequestListener listener) {
        request(graphPath, params, "GET", listener, null);
    }

    /** A Graph path, or with none the REST method named by the "method" param. */
    public void request(String graphPath, Bundle params, String httpMethod,
            RequestListener listener, Object state) {
        final String token = facebook.getAccessToken();
        new Thread() {
            @Override
            public void run() {
                String response;
                try {
                    response = answer(token, graphPath, params, httpMethod);
                } catch (JSONException e) {
                    response = error(e.getMessage());
                }
                // Every outcome, failures included, reaches onComplete; the other listener
                // callbacks are never called here, unlike the SDK, which reports network and URL
                // failures through them.
                listener.onComplete(response, state);
            }
        }.start();
    }

    private static String answer(String token, String path, Bundle params, String method) throws JSONException {
        Facebook.Account me = Facebook.user(token);
        if (me == null) {
            return error("Error validating access token: " + Facebook.refusal(token));
        }
        if (path == null && "fql.query".equals(params.getString("method"))) {
            return friends(me, params.getString("query"));
        }
        path = path == null ? "" : path.replaceFirst("^/", "");
        if (path.equals("me") && method.equals("GET")) {
            int space = me.name.indexOf(' ');
            JSONObject user = new JSONObject().put("id", me.id).put("name", me.name)
                    .put("first_name", space < 0 ? me.name : me.name.substring(0, space))
                    .put("last_name", space < 0 ? "" : me.name.substring(space + 1)).putOpt("birthday", me.birthday);
            return (Facebook.granted("email") ? user.put("email", me.email) : user).toString();
        }
        if (path.equals("me/permissions") && method.equals("DELETE")) {
            Facebook.end(Facebook.NOT_AUTHORIZED);
            return "{\"success\":true}";
        }
        // Any other path or method gets an error body instead of being sent to the Graph API.
        return error("Unsupported request: " + method + " " + path);
    }

    private static String friends(Facebook.Account me, String query) throws JSONException {
        Matcher m = FRIENDS.matcher(query == null ? "" : query.trim());
        if (!m.matches()) {
            return error("Unsupported query: " + query);
        }
        String[] columns = m.group(1).trim().split("\\s*,\\s*");
        final String order = m.group(2);
        for (String c : columns) {
            if (column(me, c) == null) {
                return error("Unknown column: " + c);
            }
        }
        if (order != null && column(me, order) == null) {
            return error("Unknown column: " + order);
        }
        List<Facebook.Account> friends = new ArrayList<Facebook.Account>(me.friends);
        if (order != null) {
            Collections.sort(friends, new Comparator<Facebook.Account>() {
                @Override
                public int compare(Facebook.Account a, Facebook.Account b) {
                    return column(a, order).compareTo(column(b, order));
                }
            });
            if (m.group(3).equals("DESC")) {
                Collections.reverse(friends);
            }
        }
        int from = m.group(4) == null ? 0 : Math.min(Integer.parseInt(m.group(4)), friends.size());
        int to = m.group(5) == null ? friends.size() : Math.min(from + Integer.parseInt(m.group(5)), friends.size());
        JSONArray rows = new JSONArray();
        for (Facebook.Account friend : friends.subList(from, to)) {
            JSONObject row = new JSONObject();
            for (String c : columns) {
                row.put(c, column(friend, c));
            }
            rows.put(row);
        }
        return rows.toString();
    }

    private static String column(Facebook.Account a, String name) {
        return name.equals("uid") ? a.id : name.equals("name") ? a.name : name.equals("pic") ? a.picture : null;
    }

    private static String error(String message) {
        try {
            return new JSONObject().put("error", new JSONObject().put("type", "OAuthException").put("message", message)).toString();
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /** Told how a request ended. */
    public static interface RequestListener {
        void onComplete(String response, Object state);

        void onIOException(IOException e, Object state);

        void onFileNotFoundException(FileNotFoundException e, Object state);

        void onMalformedURLException(MalformedURLException e, Object state);

        void onFacebookError(FacebookError e, Object state);
    }
}
