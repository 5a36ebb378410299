/*
 * Reports the outcome of creating a transaction for an item to the web page. Its single entry
 * point is onComplete2. The view, parameter array and callback-id index captured by the
 * constructor decide where the message goes and which id it carries. The JSON text is handed to
 * RalnevanWebViewClient.sendMessage.
 */
package com.ralnevan.global.android.ui;

import com.ralnevan.global.android.bank.Debit;
import com.ralnevan.global.android.bank.Transaction;
import com.ralnevan.global.android.lang.CancelableAPIStatus;

import org.json.JSONArray;

/**
 * Proxy for receiving onComplete2() event
 */
final class CreateTransactionForItemCallback implements Debit.ICreateTransactionForItemCallback {
    final RalnevanWebView webView;
    final JSONArray parameters;
    /**
     * When parameters has no entry at this index, including a negative one, the id sent is "-1".
     */
    final int callbackIndex;

    CreateTransactionForItemCallback(RalnevanWebView webView, JSONArray parameters, int callbackIndex) {
        this.webView = webView;
        this.parameters = parameters;
        this.callbackIndex = callbackIndex;
    }

    /**
     * This callback reports a CancelableAPIStatus, serialized with serializeCancelableStatus. The
     * transaction is still serialized in third place whatever the status.
     */
    public void onComplete2(CancelableAPIStatus cancelableapistatus, com.ralnevan.global.android.lang.Error error, Transaction transaction) {
        String sMsg = "{\"parameterValues\": [" + JsApiTunnel.serializeCancelableStatus(cancelableapistatus)+ ", " + JsApiTunnel.serializeError(error) + ", "
                + JsApiTunnel.serializeTransaction(transaction) + "],\"callback\": \"" + parameters.optString(callbackIndex, "-1") + "\"}";
        RalnevanWebViewClient.sendMessage(webView, sMsg);
    }

}
