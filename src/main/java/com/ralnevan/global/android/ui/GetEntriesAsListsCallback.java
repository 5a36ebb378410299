/*
 * Returns application-data entries as a key list and a value list to the web page. The target
 * view, the page's parameter array and the callback-id index are set by the constructor.
 * onComplete serializes status, error, keys and values into parameterValues, appends the id and
 * hands the string to RalnevanWebViewClient.sendMessage.
 */
package com.ralnevan.global.android.ui;

import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.social.common.Appdata;

import java.util.List;

import org.json.JSONArray;

/**
 * Proxy for receiving onComplete() event
 */
final class GetEntriesAsListsCallback implements Appdata.__private.IGetEntriesAsListsCallback {
    final RalnevanWebView webView;
    final JSONArray parameters;
    /**
     * A negative or out-of-range index makes optString return "-1" as the id.
     */
    final int callbackIndex;

    GetEntriesAsListsCallback(RalnevanWebView webView, JSONArray parameters, int callbackIndex) {
        this.webView = webView;
        this.parameters = parameters;
        this.callbackIndex = callbackIndex;
    }

    /**
     * The two string lists become two separate array entries, keys before values. Swapping them silently
     * swaps the values the page receives in the third and fourth positions.
     */
    public void onComplete(SimpleAPIStatus status, com.ralnevan.global.android.lang.Error error, List<String> keys, List<String> values) {
        String message = "{\"parameterValues\": [" + JsApiTunnel.serializeStatus(status)+ ", " + JsApiTunnel.serializeError(error) + ", " + JsApiTunnel.serializeStrings(keys)
                + ", " + JsApiTunnel.serializeStrings(values) + "],\"callback\": \"" + parameters.optString(callbackIndex, "-1") + "\"}";
        RalnevanWebViewClient.sendMessage(webView, message);
    }

}
