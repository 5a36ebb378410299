/*
 * Reads the signed-in user's waiting messages with one GET of "messages" through SocialRequest.
 * The caller's Callback gets a status and, on success, the answer's array. Every failure,
 * including a handler with no client, becomes an error status with null messages.
 */
package com.ralnevan.ww.android.social;

import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.ww.android.network.JsonHttpResponseHandler;
import com.ralnevan.ww.android.network.NetworkHandler;

import org.json.JSONArray;
import org.json.JSONObject;

/** Fetches the messages waiting for the signed-in user: an array of {"key", "data"}. */
public class MessageFetcher {

    public interface Callback {
        /** messages is null unless status is success. */
        void onResult(SimpleAPIStatus status, JSONArray messages);
    }

    public static void fetchMessages(NetworkHandler nh, String host, String appKey,
            Callback callback) {
        SocialRequest.sendOrReport(nh, host, appKey, "GET", "messages", null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONArray json) {
                // Only the array form of onSuccess is overridden here, so only an answer that is a
                // JSON array reaches the callback.
                callback.onResult(SimpleAPIStatus.success, json);
            }

            @Override
            public void onError(Error error, JSONObject json) {
                callback.onResult(SimpleAPIStatus.error, null);
            }
        });
    }
}
