/*
 * Relays a Facebook login result to the web page: the login status, an error, a string list and a
 * user. The constructor keeps the target view, the page's parameter array and the callback-id
 * index. onFacebookLoginResult builds parameterValues from the four values, adds the id and hands
 * the string to RalnevanWebViewClient.sendMessage.
 */
package com.ralnevan.global.android.ui;

import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.data.User;

import java.util.List;

import org.json.JSONArray;

/**
 * Proxy for receiving onFacebookLoginResult() event
 */
final class LoginWithFacebookCallback implements Ralnevan.__private.ILoginToRalnevanWithFacebookCallback {
    final RalnevanWebView webView;
    final JSONArray parameters;
    final int callbackIndex;

    LoginWithFacebookCallback(RalnevanWebView webView, JSONArray parameters, int callbackIndex) {
        this.webView = webView;
        this.parameters = parameters;
        this.callbackIndex = callbackIndex;
    }

    /**
     * Unlike the other results in this package, the status is not passed through JsApiTunnel, so
     * the page gets a plain number in the first position.
     */
    public void onFacebookLoginResult(Ralnevan.__private.RalnevanFacebookLoginStatus mobagefacebookloginstatus, com.ralnevan.global.android.lang.Error error, List<String> s, User user) {
        // The login status is sent as its enum ordinal, so the first constant becomes 0.
        // Reordering the RalnevanFacebookLoginStatus constants changes the numbers the page sees. A
        // null status is written as JSON null.
        String sMsg = "{\"parameterValues\": ["
                + ((mobagefacebookloginstatus == null) ? null : String.valueOf(mobagefacebookloginstatus.ordinal()))+ ", " + JsApiTunnel.serializeError(error)
                + ", " + JsApiTunnel.serializeStrings(s) + ", " + JsApiTunnel.serializeUser(user) + "],\"callback\": \"" + parameters.optString(callbackIndex, "-1") + "\"}";
        RalnevanWebViewClient.sendMessage(webView, sMsg);
    }

}
