/*
 * Relays the status and error of a username-and-password login to the web page. The constructor
 * stores the target view, the page's parameter array and the callback-id index. onLoginResult puts
 * both values into parameterValues, adds the id and gives the string to
 * RalnevanWebViewClient.sendMessage.
 */
package com.ralnevan.global.android.ui;

import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.lang.SimpleAPIStatus;

import org.json.JSONArray;

/**
 * Proxy for receiving onLoginResult() event
 */
final class LoginWithUsernameAndPasswordCallback implements Ralnevan.__private.ILoginWithUsernameAndPasswordCallback {
    final RalnevanWebView webView;
    final JSONArray parameters;
    /**
     * A negative or out-of-range index yields "-1" as the callback id.
     */
    final int callbackIndex;

    LoginWithUsernameAndPasswordCallback(RalnevanWebView webView, JSONArray parameters, int callbackIndex) {
        this.webView = webView;
        this.parameters = parameters;
        this.callbackIndex = callbackIndex;
    }

    /**
     * The callback id is read from parameters when onLoginResult runs, not at construction. A
     * change to that array in between changes the id that is sent.
     */
    public void onLoginResult(SimpleAPIStatus status, com.ralnevan.global.android.lang.Error error) {
        String message = "{\"parameterValues\": [" + JsApiTunnel.serializeStatus(status)+ ", " + JsApiTunnel.serializeError(error) + "],\"callback\": \""
                + parameters.optString(callbackIndex, "-1") + "\"}";
        RalnevanWebViewClient.sendMessage(webView, message);
    }

}
