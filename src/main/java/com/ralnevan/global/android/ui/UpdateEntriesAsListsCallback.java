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
    final RalnevanWebView val$view;
    final JSONArray val$array;
    final int val$index;

    UpdateEntriesAsListsCallback(RalnevanWebView ralnevanWebView, JSONArray jsonarray, int i) {
        val$view = ralnevanWebView;
        val$array = jsonarray;
        val$index = i;
    }

    /**
     * The result list is serialized as in the other Appdata proxies, so the page sees the same
     * [status, error, strings] shape.
     */
    public void onComplete(SimpleAPIStatus simpleapistatus, com.ralnevan.global.android.lang.Error error,
            List<String> s) {
        String sMsg = "{\"parameterValues\": ["
                + JsApiTunnel.serializeStatus(simpleapistatus)+ ", " + JsApiTunnel.serializeError(error) + ", " + JsApiTunnel.serializeStrings(s)
                + "],\"callback\": \"" + val$array.optString(val$index, "-1")
                + "\"}";
        RalnevanWebViewClient.sendMessage(val$view, sMsg);
    }

}
