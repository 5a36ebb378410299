package com.ralnevan.global.android.ui;

import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.social.common.Appdata;

import java.util.List;

import org.json.JSONArray;

/**
 * Proxy for receiving onComplete() event
 */
final class DeleteEntriesCallback implements Appdata.IDeleteEntriesCallback {
    final RalnevanWebView val$view;
    final JSONArray val$array;
    /**
     * Position in val$array whose entry is sent back as the callback id. optString turns a stored
     * number such as 7 into "7", and gives "-1" when the position holds nothing.
     */
    final int val$index;

    DeleteEntriesCallback(RalnevanWebView ralnevanWebView, JSONArray jsonarray, int i) {
        val$view = ralnevanWebView;
        val$array = jsonarray;
        val$index = i;
    }

    public void onComplete(SimpleAPIStatus simpleapistatus, com.ralnevan.global.android.lang.Error error, List<String> s) {
        // Values follow the onComplete argument order, so the page reads status, error and the
        // string list by position.
        String sMsg = "{\"parameterValues\": [" + JsApiTunnel.serializeStatus(simpleapistatus)+ ", " + JsApiTunnel.serializeError(error) + ", " + JsApiTunnel.serializeStrings(s)
                + "],\"callback\": \"" + val$array.optString(val$index, "-1") + "\"}";
        RalnevanWebViewClient.sendMessage(val$view, sMsg);
    }

}
