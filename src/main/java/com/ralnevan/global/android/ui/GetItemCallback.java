/*
 * Returns an inventory item lookup to the web page as a JSON message. The constructor stores the
 * target view, the page's parameter array and the callback-id index. onComplete writes status,
 * error and the item's own tunnel JSON into parameterValues and passes the string to
 * RalnevanWebViewClient.sendMessage.
 */
package com.ralnevan.global.android.ui;

import com.ralnevan.global.android.bank.Inventory;
import com.ralnevan.global.android.bank.ItemData;
import com.ralnevan.global.android.lang.SimpleAPIStatus;

import org.json.JSONArray;

/**
 * Proxy for receiving onComplete() event
 */
final class GetItemCallback implements Inventory.IGetItemCallback {
    final RalnevanWebView webView;
    final JSONArray parameters;
    /**
     * Selects the entry of parameters that is echoed back as the callback id. It gives "-1" when
     * there is no such entry.
     */
    final int callbackIndex;

    GetItemCallback(RalnevanWebView webView, JSONArray parameters, int callbackIndex) {
        this.webView = webView;
        this.parameters = parameters;
        this.callbackIndex = callbackIndex;
    }

    public void onComplete(SimpleAPIStatus simpleapistatus, com.ralnevan.global.android.lang.Error error, ItemData itemData) {
        // A null itemData concatenates as the text null, which parses as JSON null. Otherwise
        // toJsonStringForTunnel must yield one complete JSON value, or the whole message stops
        // being valid JSON.
        String sMsg = "{\"parameterValues\": [" + JsApiTunnel.serializeStatus(simpleapistatus)+ ", " + JsApiTunnel.serializeError(error) + ", "
                + ((itemData == null) ? null : itemData.toJsonStringForTunnel()) + "],\"callback\": \""
                + parameters.optString(callbackIndex, "-1") + "\"}";
        RalnevanWebViewClient.sendMessage(webView, sMsg);
    }

}
