package com.ralnevan.global.android.ui;

import com.ralnevan.global.android.bank.Inventory;
import com.ralnevan.global.android.bank.ItemData;
import com.ralnevan.global.android.lang.SimpleAPIStatus;

import org.json.JSONArray;

/**
 * Proxy for receiving onComplete() event
 */
final class GetItemCallback implements Inventory.IGetItemCallback {
    final RalnevanWebView val$view;
    final JSONArray val$array;
    final int val$index;

    GetItemCallback(RalnevanWebView ralnevanWebView, JSONArray jsonarray, int i) {
        val$view = ralnevanWebView;
        val$array = jsonarray;
        val$index = i;
    }

    public void onComplete(SimpleAPIStatus simpleapistatus, com.ralnevan.global.android.lang.Error error, ItemData itemData) {
        // A null itemData concatenates as the text null, which parses as JSON null. Otherwise
        // toJsonStringForTunnel must yield one complete JSON value, or the whole message stops
        // being valid JSON.
        String sMsg = "{\"parameterValues\": [" + JsApiTunnel.serializeStatus(simpleapistatus)+ ", " + JsApiTunnel.serializeError(error) + ", "
                + ((itemData == null) ? null : itemData.toJsonStringForTunnel()) + "],\"callback\": \""
                + val$array.optString(val$index, "-1") + "\"}";
        RalnevanWebViewClient.sendMessage(val$view, sMsg);
    }

}
