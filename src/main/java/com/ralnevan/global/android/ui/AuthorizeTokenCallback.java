package com.ralnevan.global.android.ui;

import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.lang.SimpleAPIStatus;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Proxy for receiving onAuthorizeTokenResult() event
 */
final class AuthorizeTokenCallback implements Ralnevan.__private.IAuthorizeTokenCallback {

    final RalnevanWebView val$view;
    final JSONArray val$array;
    final int val$index;

    AuthorizeTokenCallback(RalnevanWebView ralnevanWebView, JSONArray jsonarray, int i) {
        val$view = ralnevanWebView;
        val$array = jsonarray;
        val$index = i;
    }

    @Override
    public void onAuthorizeTokenResult(SimpleAPIStatus simpleapistatus, com.ralnevan.global.android.lang.Error error, String s) {
        // JSONObject.quote escapes quotes, backslashes and control characters in s. The token
        // therefore lands as one JSON string value instead of breaking the surrounding array.
        String sMsg = "{\"parameterValues\": [" + JsApiTunnel.serializeStatus(simpleapistatus)+ ", " + JsApiTunnel.serializeError(error) + ", " + JSONObject.quote(s)
                + "],\"callback\": \"" + val$array.optString(val$index, "-1") + "\"}";
        RalnevanWebViewClient.sendMessage(val$view, sMsg);
    }
}
