package com.ralnevan.global.android.ui;

import com.ralnevan.global.android.bank.Debit;
import com.ralnevan.global.android.bank.Transaction;
import com.ralnevan.global.android.lang.SimpleAPIStatus;

import org.json.JSONArray;

/**
 * Proxy for receiving onComplete() event
 */
final class CloseTransactionCallback implements Debit.ICloseTransactionCallback {
    final RalnevanWebView val$view;
    final JSONArray val$array;
    final int val$index;

    CloseTransactionCallback(RalnevanWebView ralnevanWebView, JSONArray jsonarray, int i) {
        val$view = ralnevanWebView;
        val$array = jsonarray;
        val$index = i;
    }

    /**
     * Closing reports status, error and transaction in that order. The message is built and sent
     * once per onComplete call and is never batched or retried here.
     */
    public void onComplete(SimpleAPIStatus simpleapistatus, com.ralnevan.global.android.lang.Error error, Transaction transaction) {
        String sMsg = "{\"parameterValues\": [" + JsApiTunnel.serializeStatus(simpleapistatus)+ ", " + JsApiTunnel.serializeError(error) + ", "
                + JsApiTunnel.serializeTransaction(transaction) + "],\"callback\": \"" + val$array.optString(val$index, "-1") + "\"}";
        RalnevanWebViewClient.sendMessage(val$view, sMsg);
    }

}
