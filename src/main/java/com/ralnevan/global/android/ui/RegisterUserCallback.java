/*
 * Relays the status and error of a user registration to the web page. The constructor records the
 * target view, the page's parameter array and the callback-id index. onResult builds the
 * parameterValues array and callback field and hands the string to
 * RalnevanWebViewClient.sendMessage.
 */
package com.ralnevan.global.android.ui;

import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.lang.SimpleAPIStatus;

import org.json.JSONArray;

/**
 * Proxy for receiving onResult(SimpleAPIStatus simplestatus, Error error) event
 */
final class RegisterUserCallback implements Ralnevan.__private.SimpleResultCallback {
    final RalnevanWebView webView;
    final JSONArray parameters;
    final int callbackIndex;

    /**
     * Nothing is checked here. A null parameters fails only when onResult calls optString.
     */
    RegisterUserCallback(RalnevanWebView webView, JSONArray parameters, int callbackIndex) {
        this.webView = webView;
        this.parameters = parameters;
        this.callbackIndex = callbackIndex;
    }

    /**
     * Sends [status, error] plus the callback id, which falls back to "-1" when parameters has no
     * entry at callbackIndex.
     */
    public void onResult(SimpleAPIStatus status, com.ralnevan.global.android.lang.Error error) {
        String sMsg = "{\"parameterValues\": [" + JsApiTunnel.serializeStatus(status)+ ", " + JsApiTunnel.serializeError(error) + "],\"callback\": \""
                + parameters.optString(callbackIndex, "-1") + "\"}";
        RalnevanWebViewClient.sendMessage(webView, sMsg);
    }

}
