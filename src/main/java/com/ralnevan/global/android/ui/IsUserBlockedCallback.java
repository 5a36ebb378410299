/*
 * Tells the web page whether a user is blocked, together with status and error. The constructor
 * records the target view, the page's parameter array and the callback-id index. onComplete
 * serializes all three values into parameterValues, appends the id and passes the string to
 * RalnevanWebViewClient.sendMessage.
 */
package com.ralnevan.global.android.ui;

import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.social.common.Blacklist;

import org.json.JSONArray;

/**
 * Proxy for receiving onComplete() event
 */
final class IsUserBlockedCallback implements
        Blacklist.__private.IIsBlockedUserCallback {
    final RalnevanWebView webView;
    final JSONArray parameters;
    /**
     * A negative index, or one past the end of the array, produces the callback id "-1".
     */
    final int callbackIndex;

    IsUserBlockedCallback(RalnevanWebView webView, JSONArray parameters, int callbackIndex) {
        this.webView = webView;
        this.parameters = parameters;
        this.callbackIndex = callbackIndex;
    }

    public void onComplete(SimpleAPIStatus simpleapistatus, com.ralnevan.global.android.lang.Error error,
            boolean flag) {
        // String.valueOf on a boolean yields the JSON literal true or false, so the flag arrives
        // as a boolean. Quoting it would turn it into a string for the page.
        String sMsg = "{\"parameterValues\": [" + JsApiTunnel.serializeStatus(simpleapistatus)
                + ", " + JsApiTunnel.serializeError(error) + ", " + String.valueOf(flag)
                + "],\"callback\": \"" + parameters.optString(callbackIndex, "-1")
                + "\"}";
        RalnevanWebViewClient.sendMessage(webView, sMsg);
    }

}
