/*
 * Sends the app data calls through SocialRequest.send and turns the JSON answers into a
 * key-to-value map or a list of keys. Every method checks its arguments first and throws
 * InvalidParameterException before anything is sent. send may also throw
 * InvalidCredentialsConfigurationException. The calls share keyParams for the comma-joined key
 * list and keys for reading a keys array back. All of them pass errors on with the error body
 * dropped.
 */
package com.ralnevan.ww.android.social;

import android.text.TextUtils;

import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.social.util.IRalnevanHttpResponseHandler.OnDeleteAppDataResponseHandler;
import com.ralnevan.global.android.social.util.IRalnevanHttpResponseHandler.OnGetAppDataResponseHandler;
import com.ralnevan.global.android.social.util.IRalnevanHttpResponseHandler.OnUpdateAppDataResponseHandler;
import com.ralnevan.global.android.social.util.InvalidParameterException;
import com.ralnevan.ww.android.network.JsonHttpResponseHandler;
import com.ralnevan.ww.android.network.NetworkHandler;
import com.ralnevan.ww.android.network.lang.InvalidCredentialsConfigurationException;
import com.ralnevan.ww.android.network.util.RequestParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The app data calls of the social server: string values by key, kept per user and game. Any
 * user's entries can be read; the signed-in user's are written and deleted.
 */
public class AppdataRequest {

    /** The entries of these keys that the user has; a key without one is left out. */
    public static void getEntries(String userId, List<String> keys, NetworkHandler nh,
            String host, String appKey, OnGetAppDataResponseHandler handler)
            throws InvalidParameterException, InvalidCredentialsConfigurationException {
        // keyParams is evaluated before send runs, so a null or empty key list throws without a
        // request. userId goes into the path as given; only writes and deletes use @me.
        SocialRequest.send(nh, host, appKey, "GET", "appdata/" + userId, keyParams(keys), new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject json) {
                // An answer without an entries object gives an empty map: the iterator is null
                // then, and the loop never runs.
                final HashMap<String, String> entries = new HashMap<String, String>();
                final JSONObject object = json.optJSONObject("entries");
                for (final Iterator<String> it = object != null ? object.keys() : null; it != null && it.hasNext();) {
                    final String key = it.next();
                    // optString turns a non-string value into its string form, so a stored number
                    // 5 comes back as "5".
                    entries.put(key, object.optString(key));
                }
                handler.onComplete(entries);
            }

            @Override
            public void onError(Error error, JSONObject json) {
                handler.onError(error);
            }
        });
    }

    /** Answers the keys written. */
    public static void updateEntries(Map<String, String> entries, NetworkHandler nh, String host,
            String appKey, OnUpdateAppDataResponseHandler handler)
            throws InvalidParameterException, InvalidCredentialsConfigurationException {
        // An empty map is refused as well as null, so a PUT always carries at least one pair.
        if (entries == null || entries.isEmpty()) {
            throw new InvalidParameterException("No entries");
        }
        final RequestParams params = new RequestParams();
        // Each entry becomes its own form pair named by its key, so level mapped to 3 gives the
        // pair level, 3. Pairs follow the map's own iteration order.
        for (Map.Entry<String, String> entry : entries.entrySet()) {
            params.put(entry.getKey(), entry.getValue());
        }
        // PUT, so the pairs travel in the request body, as RequestParams lays down for that
        // method.
        SocialRequest.send(nh, host, appKey, "PUT", "appdata/@me", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject json) {
                handler.onComplete(keys(json));
            }

            @Override
            public void onError(Error error, JSONObject json) {
                handler.onError(error);
            }
        });
    }

    /** Answers the keys that had an entry. */
    public static void deleteEntries(List<String> keys, NetworkHandler nh, String host,
            String appKey, OnDeleteAppDataResponseHandler handler)
            throws InvalidParameterException, InvalidCredentialsConfigurationException {
        // DELETE, so the comma-joined keys travel in the query. keyParams throws first on a null
        // or empty list.
        SocialRequest.send(nh, host, appKey, "DELETE", "appdata/@me", keyParams(keys), new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject json) {
                handler.onComplete(keys(json));
            }

            @Override
            public void onError(Error error, JSONObject json) {
                handler.onError(error);
            }
        });
    }

    private static RequestParams keyParams(List<String> keys) throws InvalidParameterException {
        // Shared by getEntries and deleteEntries, so both refuse null and empty lists the same
        // way.
        if (keys == null || keys.isEmpty()) {
            throw new InvalidParameterException("No keys");
        }
        // Example: [level, coins] gives one parameter, keys, with the value level,coins.
        return SocialRequest.params("keys", TextUtils.join(",", keys));
    }

    /** {"keys": [...]} */
    private static ArrayList<String> keys(JSONObject json) {
        final ArrayList<String> keys = new ArrayList<String>();
        // A missing or non-array keys value yields an empty list, not an error. Each element is
        // read with optString, so it keeps its position as a string.
        final JSONArray array = json.optJSONArray("keys");
        for (int i = 0; array != null && i < array.length(); i++) {
            keys.add(array.optString(i));
        }
        return keys;
    }
}
