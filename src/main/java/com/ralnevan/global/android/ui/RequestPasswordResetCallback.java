/*
 * Relays the status and error of a password-reset request to the web page. The constructor stores
 * the target view, the page's parameter array and the callback-id index. onPasswordResetResult
 * builds parameterValues and the callback field and hands the string to
 * RalnevanWebViewClient.sendMessage.
 */
package com.ralnevan.global.android.ui;

import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.lang.SimpleAPIStatus;

import org.json.JSONArray;

/**
 * Proxy for receiving onPasswordResetResult() event
 */
final class RequestPasswordResetCallback implements Ralnevan.__private.IForgotPasswordForEmailCallback {
    final RalnevanWebView webView;
    final JSONArray parameters;
    /**
     * Read through optString when the result arrives. A negative or out-of-range index yields
     * "-1".
     */
    final int callbackIndex;

    RequestPasswordResetCallback(RalnevanWebView webView, JSONArray parameters, int callbackIndex) {
        this.webView = webView;
        this.parameters = parameters;
        this.callbackIndex = callbackIndex;
    }

    /**
     * A password reset sends no payload, only status and error. The page callback must therefore
     * expect exactly two positional values.
     */
    public void onPasswordResetResult(SimpleAPIStatus simpleapistatus, com.ralnevan.global.android.lang.Error error) {
        String sMsg = "{\"parameterValues\": [" + JsApiTunnel.serializeStatus(simpleapistatus)+ ", " + JsApiTunnel.serializeError(error) + "],\"callback\": \""
                + parameters.optString(callbackIndex, "-1") + "\"}";
        RalnevanWebViewClient.sendMessage(webView, sMsg);
    }

}
