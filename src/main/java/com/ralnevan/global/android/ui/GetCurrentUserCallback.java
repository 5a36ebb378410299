/*
 * Returns the current-user lookup result to the web page as one JSON message. The constructor
 * stores the target view, the page's parameter array and the callback-id index. onComplete builds
 * parameterValues and the callback field from them and gives the text to
 * RalnevanWebViewClient.sendMessage.
 */
package com.ralnevan.global.android.ui;

import com.ralnevan.global.android.data.User;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.social.common.People;

import org.json.JSONArray;

/**
 * Proxy for receiving onComplete() event
 */
final class GetCurrentUserCallback implements People.IGetCurrentUserCallback {
    final RalnevanWebView webView;
    final JSONArray parameters;
    final int callbackIndex;

    GetCurrentUserCallback(RalnevanWebView webView, JSONArray parameters, int callbackIndex) {
        this.webView = webView;
        this.parameters = parameters;
        this.callbackIndex = callbackIndex;
    }

    /**
     * The current user is serialized with serializeUser into the third position. The page callback
     * receives [status, error, user] in that order, matched by the echoed callback id.
     */
    public void onComplete(SimpleAPIStatus simpleapistatus, com.ralnevan.global.android.lang.Error error, User user) {
        // The output of serializeUser is inserted verbatim, so it must be one JSON value for the
        // surrounding array to parse.
        String sMsg = "{\"parameterValues\": [" + JsApiTunnel.serializeStatus(simpleapistatus)+ ", " + JsApiTunnel.serializeError(error) + ", " + JsApiTunnel.serializeUser(user)
                + "],\"callback\": \"" + parameters.optString(callbackIndex, "-1") + "\"}";
        RalnevanWebViewClient.sendMessage(webView, sMsg);
    }

}
