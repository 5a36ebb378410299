/*
 * Answers a session-validity check on the web page with a status and a boolean. The constructor
 * captures the target view, the page's parameter array and the callback-id index. onResult writes
 * both values into parameterValues, adds the id and hands the string to
 * RalnevanWebViewClient.sendMessage.
 */
package com.ralnevan.global.android.ui;

import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.social.common.FacebookSession;

import org.json.JSONArray;

/**
 * Proxy for receiving onResult(SimpleAPIStatus status, boolean result) event
 */
final class IsSessionValidCallback implements FacebookSession.IIsSessionValidCallback {

    IsSessionValidCallback(RalnevanWebView webView, JSONArray parameters, int callbackIndex) {
        this.webView = webView;
        this.parameters = parameters;
        this.callbackIndex = callbackIndex;
    }

    @Override
    public void onResult(SimpleAPIStatus simplestatus, boolean result) {
        // Only status and result are sent, with no error slot, so the page sees two values such as
        // [status, false]. The callback id falls back to "-1" when callbackIndex has no entry.
        String sMsg = "{\"parameterValues\": [" + JsApiTunnel.serializeStatus(simplestatus) + ", " + String.valueOf(result) + "],\"callback\": \""
                + parameters.optString(callbackIndex, "-1") + "\"}";
        RalnevanWebViewClient.sendMessage(webView, sMsg);
    }

    final RalnevanWebView webView;

    final JSONArray parameters;

    /**
     * Index of the id in parameters, read each time onResult runs.
     */
    final int callbackIndex;
}
