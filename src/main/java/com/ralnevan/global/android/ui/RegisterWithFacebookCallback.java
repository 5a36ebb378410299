/*
 * Relays a Facebook-based registration result of status, error and user to the web page. The
 * constructor keeps the target view, the page's parameter array and the callback-id index.
 * onFacebookRegisterResult serializes the three values into parameterValues, adds the id and
 * passes the string to RalnevanWebViewClient.sendMessage.
 */
package com.ralnevan.global.android.ui;

import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.data.User;
import com.ralnevan.global.android.lang.SimpleAPIStatus;

import org.json.JSONArray;

/**
 * Proxy for receiving onFacebookRegisterResult() event
 */
final class RegisterWithFacebookCallback implements Ralnevan.__private.IRegisterUserWithFacebookCallback {
    final RalnevanWebView webView;
    final JSONArray parameters;
    /**
     * Index of the page's callback id in parameters. With no entry there, "-1" is sent.
     */
    final int callbackIndex;

    RegisterWithFacebookCallback(RalnevanWebView webView, JSONArray parameters, int callbackIndex) {
        this.webView = webView;
        this.parameters = parameters;
        this.callbackIndex = callbackIndex;
    }

    /**
     * The user goes third, after status and error. A message is sent for every call whatever the
     * status, carrying whatever serializeUser produces for the user argument.
     */
    public void onFacebookRegisterResult(SimpleAPIStatus simpleapistatus, com.ralnevan.global.android.lang.Error error, User user) {
        String sMsg = "{\"parameterValues\": [" + JsApiTunnel.serializeStatus(simpleapistatus)+ ", " + JsApiTunnel.serializeError(error) + ", " + JsApiTunnel.serializeUser(user)
                + "],\"callback\": \"" + parameters.optString(callbackIndex, "-1") + "\"}";
        RalnevanWebViewClient.sendMessage(webView, sMsg);
    }

}
