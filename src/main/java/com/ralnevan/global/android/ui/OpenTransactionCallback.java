/*
 * Carries the outcome of opening a transaction back to the web page. The target view, the page's
 * parameter array and the callback-id index come from the constructor. onComplete serializes
 * status, error and transaction into parameterValues, appends the id and passes the text to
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
final class OpenTransactionCallback implements Debit.IOpenTransactionCallback {
    final RalnevanWebView webView;
    final JSONArray parameters;
    final int callbackIndex;

    /**
     * Takes references only. The callback id is resolved from parameters when onComplete fires, so
     * the array is read then and not now.
     */
    OpenTransactionCallback(RalnevanWebView webView, JSONArray parameters, int callbackIndex) {
        this.webView = webView;
        this.parameters = parameters;
        this.callbackIndex = callbackIndex;
    }

    /**
     * Opening a transaction uses a plain SimpleAPIStatus, unlike the create and continue proxies,
     * which send a cancelable status. The page must decode the first value to match.
     */
    public void onComplete(SimpleAPIStatus simpleapistatus, com.ralnevan.global.android.lang.Error error, Transaction transaction) {
        String sMsg = "{\"parameterValues\": [" + JsApiTunnel.serializeStatus(simpleapistatus)+ ", " + JsApiTunnel.serializeError(error) + ", "
                + JsApiTunnel.serializeTransaction(transaction) + "],\"callback\": \"" + parameters.optString(callbackIndex, "-1") + "\"}";
        RalnevanWebViewClient.sendMessage(webView, sMsg);
    }

}
