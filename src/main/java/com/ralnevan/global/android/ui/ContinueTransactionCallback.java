/*
 * Carries the outcome of continuing a transaction, a cancelable status plus error and transaction,
 * back to the web page. The constructor keeps the target view, the parameter array and the
 * callback-id index. onComplete builds the parameterValues array and callback field from them and
 * passes the string to RalnevanWebViewClient.sendMessage.
 */
package com.ralnevan.global.android.ui;

import com.ralnevan.global.android.bank.Debit;
import com.ralnevan.global.android.bank.Transaction;
import com.ralnevan.global.android.lang.CancelableAPIStatus;

import org.json.JSONArray;

/**
 * Proxy for receiving onComplete() event
 */
final class ContinueTransactionCallback implements Debit.IContinueTransactionCallback {
    final RalnevanWebView webView;
    final JSONArray parameters;
    final int callbackIndex;

    ContinueTransactionCallback(RalnevanWebView webView, JSONArray parameters, int callbackIndex) {
        this.webView = webView;
        this.parameters = parameters;
        this.callbackIndex = callbackIndex;
    }

    /**
     * Although this method is named onComplete like the plain-status proxies, it reports a
     * CancelableAPIStatus. The first value is therefore serialized with serializeCancelableStatus.
     */
    public void onComplete(CancelableAPIStatus cancelableapistatus, com.ralnevan.global.android.lang.Error error, Transaction transaction) {
        // Values keep argument order, so the page reads status, error and transaction at positions
        // zero, one and two.
        String sMsg = "{\"parameterValues\": [" + JsApiTunnel.serializeCancelableStatus(cancelableapistatus)+ ", " + JsApiTunnel.serializeError(error) + ", "
                + JsApiTunnel.serializeTransaction(transaction) + "],\"callback\": \"" + parameters.optString(callbackIndex, "-1") + "\"}";
        RalnevanWebViewClient.sendMessage(webView, sMsg);
    }

}
