/*
 * Forwards the outcome of an Appdata entries update to the web view. The constructor keeps the
 * view, the page's arguments and the callback's index. onComplete serializes status, error and the
 * updated entries into one message addressed to that callback.
 */
package com.ralnevan.global.android.ui;

import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.social.common.Appdata;

import java.util.List;

import org.json.JSONArray;

/**
 * Proxy for receiving onComplete() event
 */
final class UpdateEntriesAsListsCallback implements
        Appdata.__private.IUpdateEntries2Callback {
    final RalnevanWebView webView;
    final JSONArray parameters;
    final int callbackIndex;

    /**
     * Nothing is read from parameters until onComplete, so the array must still hold the callback
     * id then.
     */
    UpdateEntriesAsListsCallback(RalnevanWebView webView, JSONArray parameters, int callbackIndex) {
        this.webView = webView;
        this.parameters = parameters;
        this.callbackIndex = callbackIndex;
    }

    /**
     * The result list is serialized as in the other Appdata proxies, so the page sees the same
     * [status, error, strings] shape.
     */
    public void onComplete(SimpleAPIStatus status, com.ralnevan.global.android.lang.Error error,
            List<String> entriesUpdated) {
        // e.g. callback entry "3" gives {"parameterValues": [<status>, <error>,
        // <entries>],"callback": "3"}; the entries come after the error, in the list's order.
        String message = "{\"parameterValues\": ["
                + JsApiTunnel.serializeStatus(status)+ ", " + JsApiTunnel.serializeError(error) + ", " + JsApiTunnel.serializeStrings(entriesUpdated)
                + "],\"callback\": \"" + parameters.optString(callbackIndex, "-1")
                + "\"}";
        // One message per completion; the page's callback "-1" receives it when the index is
        // missing.
        RalnevanWebViewClient.sendMessage(webView, message);
    }

}
