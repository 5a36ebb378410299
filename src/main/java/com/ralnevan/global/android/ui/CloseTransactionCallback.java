/*
 * Carries the outcome of closing a transaction back to the web page as a JSON message. The web
 * view, the page's parameter array and the callback-id index come in through the constructor.
 * onComplete serializes status, error and transaction and hands the text, with the view, to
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
final class CloseTransactionCallback implements Debit.ICloseTransactionCallback {
    final RalnevanWebView webView;
    final JSONArray parameters;
    /**
     * Position in parameters of the page's callback id, read by optString when the result is sent.
     */
    final int callbackIndex;

    CloseTransactionCallback(RalnevanWebView webView, JSONArray parameters, int callbackIndex) {
        this.webView = webView;
        this.parameters = parameters;
        this.callbackIndex = callbackIndex;
    }

    /**
     * Closing reports status, error and transaction in that order. The message is built and sent
     * once per onComplete call and is never batched or retried here.
     */
    public void onComplete(SimpleAPIStatus simpleapistatus, com.ralnevan.global.android.lang.Error error, Transaction transaction) {
        String sMsg = "{\"parameterValues\": [" + JsApiTunnel.serializeStatus(simpleapistatus)+ ", " + JsApiTunnel.serializeError(error) + ", "
                + JsApiTunnel.serializeTransaction(transaction) + "],\"callback\": \"" + parameters.optString(callbackIndex, "-1") + "\"}";
        RalnevanWebViewClient.sendMessage(webView, sMsg);
    }

}
