/*
 * Relays the status and error of an account-linking call to the web page. The constructor stores
 * the target view, the page's parameter array and the callback-id index. onLinkResult writes both
 * values into parameterValues and passes the string, with the view, to
 * RalnevanWebViewClient.sendMessage.
 */
package com.ralnevan.global.android.ui;

import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.lang.SimpleAPIStatus;

import org.json.JSONArray;

/**
 * Proxy for receiving onLinkResult() event
 */
final class LinkFacebookAccountCallback implements Ralnevan.__private.ILinkCurrentUserToCurrentFacebookAccountCallback {
    final RalnevanWebView webView;
    final JSONArray parameters;
    /**
     * Position of the callback id in parameters, looked up only when onLinkResult runs.
     */
    final int callbackIndex;

    LinkFacebookAccountCallback(RalnevanWebView webView, JSONArray parameters, int callbackIndex) {
        this.webView = webView;
        this.parameters = parameters;
        this.callbackIndex = callbackIndex;
    }

    /**
     * Linking reports only status and error. If the stored entry is "cb5", the message ends with
     * ],"callback": "cb5"}.
     */
    public void onLinkResult(SimpleAPIStatus simpleapistatus, com.ralnevan.global.android.lang.Error error) {
        String sMsg = "{\"parameterValues\": [" + JsApiTunnel.serializeStatus(simpleapistatus)+ ", " + JsApiTunnel.serializeError(error) + "],\"callback\": \""
                + parameters.optString(callbackIndex, "-1") + "\"}";
        RalnevanWebViewClient.sendMessage(webView, sMsg);
    }

}
