/*
 * Turns one authorize-token result into a JSON message string and passes it, with the stored web
 * view, to RalnevanWebViewClient.sendMessage. The constructor captures the view, the page's
 * parameter array and where the callback id sits in it. The message pairs parameterValues, in
 * argument order, with that id.
 */
package com.ralnevan.global.android.ui;

import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.lang.SimpleAPIStatus;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Proxy for receiving onAuthorizeTokenResult() event
 */
final class AuthorizeTokenCallback implements Ralnevan.__private.IAuthorizeTokenCallback {

    final RalnevanWebView webView;
    final JSONArray parameters;
    /**
     * Index into parameters. A negative or out-of-range value makes optString return the "-1"
     * fallback.
     */
    final int callbackIndex;

    AuthorizeTokenCallback(RalnevanWebView webView, JSONArray parameters, int callbackIndex) {
        this.webView = webView;
        this.parameters = parameters;
        this.callbackIndex = callbackIndex;
    }

    @Override
    public void onAuthorizeTokenResult(SimpleAPIStatus simpleapistatus, com.ralnevan.global.android.lang.Error error, String s) {
        // JSONObject.quote escapes quotes, backslashes and control characters in s. The token
        // therefore lands as one JSON string value instead of breaking the surrounding array.
        String sMsg = "{\"parameterValues\": [" + JsApiTunnel.serializeStatus(simpleapistatus)+ ", " + JsApiTunnel.serializeError(error) + ", " + JSONObject.quote(s)
                + "],\"callback\": \"" + parameters.optString(callbackIndex, "-1") + "\"}";
        RalnevanWebViewClient.sendMessage(webView, sMsg);
    }
}
