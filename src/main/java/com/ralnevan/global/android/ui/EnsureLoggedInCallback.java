/*
 * Answers the page's ensure-logged-in request once the session callback fires. The constructor
 * records the target view, the page's parameter array and the callback-id index. onResult turns
 * status and error into a parameterValues array, adds the id and hands the string to
 * RalnevanWebViewClient.sendMessage.
 */
package com.ralnevan.global.android.ui;

import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.social.common.FacebookSession;

import org.json.JSONArray;

/**
 * Proxy for receiving onResult(SimpleAPIStatus status, Error error) event
 */
final class EnsureLoggedInCallback implements FacebookSession.LoginCallback {

    EnsureLoggedInCallback(RalnevanWebView webView, JSONArray parameters, int callbackIndex) {
        this.webView = webView;
        this.parameters = parameters;
        this.callbackIndex = callbackIndex;
    }

    @Override
    public void onResult(SimpleAPIStatus simplestatus, com.ralnevan.global.android.lang.Error error) {
        // Carries status and error only, as two positional values. The fields below are set once
        // in the constructor and read only when onResult runs.
        String sMsg = "{\"parameterValues\": [" + JsApiTunnel.serializeStatus(simplestatus) + ", " + JsApiTunnel.serializeError(error) + "],\"callback\": \""
                + parameters.optString(callbackIndex, "-1") + "\"}";
        RalnevanWebViewClient.sendMessage(webView, sMsg);
    }

    final RalnevanWebView webView;

    final JSONArray parameters;

    /**
     * Index of the callback id in parameters. A negative or out-of-range value gives "-1".
     */
    final int callbackIndex;
}
