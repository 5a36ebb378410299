/*
 * Reports the outcome of deleting entries, with a list of strings, to the web page. The
 * constructor binds the target view, the page's parameter array and the callback-id index.
 * onComplete serializes status, error and the list into parameterValues, adds the id and passes
 * the text to RalnevanWebViewClient.sendMessage.
 */
package com.ralnevan.global.android.ui;

import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.social.common.Appdata;

import java.util.List;

import org.json.JSONArray;

/**
 * Proxy for receiving onComplete() event
 */
final class DeleteEntriesCallback implements Appdata.IDeleteEntriesCallback {
    final RalnevanWebView webView;
    final JSONArray parameters;
    /**
     * Position in parameters whose entry is sent back as the callback id. optString turns a stored
     * number such as 7 into "7", and gives "-1" when the position holds nothing.
     */
    final int callbackIndex;

    /**
     * Keeps references only. The id is looked up in parameters when onComplete runs, not here.
     */
    DeleteEntriesCallback(RalnevanWebView webView, JSONArray parameters, int callbackIndex) {
        this.webView = webView;
        this.parameters = parameters;
        this.callbackIndex = callbackIndex;
    }

    public void onComplete(SimpleAPIStatus simpleapistatus, com.ralnevan.global.android.lang.Error error, List<String> s) {
        // Values follow the onComplete argument order, so the page reads status, error and the
        // string list by position.
        String sMsg = "{\"parameterValues\": [" + JsApiTunnel.serializeStatus(simpleapistatus)+ ", " + JsApiTunnel.serializeError(error) + ", " + JsApiTunnel.serializeStrings(s)
                + "],\"callback\": \"" + parameters.optString(callbackIndex, "-1") + "\"}";
        RalnevanWebViewClient.sendMessage(webView, sMsg);
    }

}
