/*
 * Relays the result of a gamertag-availability check, including a list of strings, to the web
 * page. The constructor records the target view, the page's parameter array and the callback-id
 * position. onGamertagCheckResult serializes status, error and the list into parameterValues and
 * passes the text to RalnevanWebViewClient.sendMessage.
 */
package com.ralnevan.global.android.ui;

import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.lang.SimpleAPIStatus;

import java.util.List;

import org.json.JSONArray;

/**
 * Proxy for receiving onGamertagCheckResult() event
 */
final class CheckGamertagAvailableCallback implements Ralnevan.__private.ITestRemoteGamernameCallback {
    final RalnevanWebView webView;
    final JSONArray parameters;
    final int callbackIndex;

    /**
     * Nothing is validated here. A null parameters only fails later, when the result method calls
     * optString on it.
     */
    CheckGamertagAvailableCallback(RalnevanWebView webView, JSONArray parameters, int callbackIndex) {
        this.webView = webView;
        this.parameters = parameters;
        this.callbackIndex = callbackIndex;
    }

    /**
     * The gamertag check sends its string list as the third value. The callback id falls back to
     * "-1" when callbackIndex lies past the end of parameters.
     */
    public void onGamertagCheckResult(SimpleAPIStatus status, com.ralnevan.global.android.lang.Error error, List<String> s) {
        String sMsg = "{\"parameterValues\": [" + JsApiTunnel.serializeStatus(status)+ ", " + JsApiTunnel.serializeError(error) + ", " + JsApiTunnel.serializeStrings(s)
                + "],\"callback\": \"" + parameters.optString(callbackIndex, "-1") + "\"}";
        RalnevanWebViewClient.sendMessage(webView, sMsg);
    }

}
