/*
 * Returns a transaction lookup to the web page as one JSON message. The target view, the page's
 * parameter array and the callback-id index are kept from construction. onComplete serializes
 * status, error and transaction into parameterValues, adds the id and gives the text to
 * RalnevanWebViewClient.sendMessage.
 */
package com.ralnevan.global.android.ui;

import com.ralnevan.global.android.bank.Debit;
import com.ralnevan.global.android.bank.Transaction;
import com.ralnevan.global.android.lang.SimpleAPIStatus;

import org.json.JSONArray;

/**
 * Proxy for receiving onComplete() event
 */
final class GetTransactionCallback implements Debit.IGetTransactionCallback {
    final RalnevanWebView webView;
    final JSONArray parameters;
    final int callbackIndex;

    /**
     * References are stored as given, and a null webView or parameters is not caught here.
     */
    GetTransactionCallback(RalnevanWebView webView, JSONArray parameters, int callbackIndex) {
        this.webView = webView;
        this.parameters = parameters;
        this.callbackIndex = callbackIndex;
    }

    public void onComplete(SimpleAPIStatus simpleapistatus, com.ralnevan.global.android.lang.Error error, Transaction transaction) {
        // Status, error and transaction go in callback argument order. The callback id is always
        // wrapped in quotes, so an entry of 7 arrives as the string "7".
        String sMsg = "{\"parameterValues\": [" + JsApiTunnel.serializeStatus(simpleapistatus)+ ", " + JsApiTunnel.serializeError(error) + ", " + JsApiTunnel.serializeTransaction(transaction)
                + "],\"callback\": \"" + parameters.optString(callbackIndex, "-1") + "\"}";
        RalnevanWebViewClient.sendMessage(webView, sMsg);
    }

}
