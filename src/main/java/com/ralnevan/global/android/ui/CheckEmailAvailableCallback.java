/*
 * Relays the result of an email-availability check to the web page. The stored web view, parameter
 * array and callback-id index are fixed at construction. onEmailCheckResult builds a
 * parameterValues array from status and error, attaches the id read from parameters, and gives the
 * string to RalnevanWebViewClient.sendMessage.
 */
package com.ralnevan.global.android.ui;

import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.lang.SimpleAPIStatus;

import org.json.JSONArray;

/**
 * Proxy for receiving onEmailCheckResult() event
 */
final class CheckEmailAvailableCallback implements Ralnevan.__private.ITestRemoteEmailAddressCallback {
    final RalnevanWebView webView;
    final JSONArray parameters;
    /**
     * A negative index, or one at or past parameters.length(), yields the id "-1".
     */
    final int callbackIndex;

    CheckEmailAvailableCallback(RalnevanWebView webView, JSONArray parameters, int callbackIndex) {
        this.webView = webView;
        this.parameters = parameters;
        this.callbackIndex = callbackIndex;
    }

    /**
     * The email check returns no payload, so the message carries only status and error. Each call
     * builds and sends exactly one message to webView.
     */
    public void onEmailCheckResult(SimpleAPIStatus simpleapistatus, com.ralnevan.global.android.lang.Error error) {
        String sMsg = "{\"parameterValues\": [" + JsApiTunnel.serializeStatus(simpleapistatus)+ ", " + JsApiTunnel.serializeError(error) + "],\"callback\": \""
                + parameters.optString(callbackIndex, "-1") + "\"}";
        RalnevanWebViewClient.sendMessage(webView, sMsg);
    }

}
