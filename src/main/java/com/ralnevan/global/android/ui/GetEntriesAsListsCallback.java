package com.ralnevan.global.android.ui;

import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.social.common.Appdata;

import java.util.List;

import org.json.JSONArray;

/**
 * Proxy for receiving onComplete() event
 */
final class GetEntriesAsListsCallback implements Appdata.__private.IGetEntriesAsListsCallback {
    final RalnevanWebView val$view;
    final JSONArray val$array;
    final int val$index;

    GetEntriesAsListsCallback(RalnevanWebView ralnevanWebView, JSONArray jsonarray, int i) {
        val$view = ralnevanWebView;
        val$array = jsonarray;
        val$index = i;
    }

    /**
     * The two string lists become two separate array entries, s before s1. Swapping them silently
     * swaps the values the page receives in the third and fourth positions.
     */
    public void onComplete(SimpleAPIStatus simpleapistatus, com.ralnevan.global.android.lang.Error error, List<String> s, List<String> s1) {
        String sMsg = "{\"parameterValues\": [" + JsApiTunnel.serializeStatus(simpleapistatus)+ ", " + JsApiTunnel.serializeError(error) + ", " + JsApiTunnel.serializeStrings(s)
                + ", " + JsApiTunnel.serializeStrings(s1) + "],\"callback\": \"" + val$array.optString(val$index, "-1") + "\"}";
        RalnevanWebViewClient.sendMessage(val$view, sMsg);
    }

}
