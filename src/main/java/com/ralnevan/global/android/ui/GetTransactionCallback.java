package com.ralnevan.global.android.ui;

import com.ralnevan.global.android.bank.Debit;
import com.ralnevan.global.android.bank.Transaction;
import com.ralnevan.global.android.lang.SimpleAPIStatus;

import org.json.JSONArray;

/**
 * Proxy for receiving onComplete() event
 */
final class GetTransactionCallback implements Debit.IGetTransactionCallback {
    final RalnevanWebView val$view;
    final JSONArray val$array;
    final int val$index;

    GetTransactionCallback(RalnevanWebView ralnevanWebView, JSONArray jsonarray, int i) {
        val$view = ralnevanWebView;
        val$array = jsonarray;
        val$index = i;
    }

    public void onComplete(SimpleAPIStatus simpleapistatus, com.ralnevan.global.android.lang.Error error, Transaction transaction) {
        // Status, error and transaction go in callback argument order. The callback id is always
        // wrapped in quotes, so an entry of 7 arrives as the string "7".
        String sMsg = "{\"parameterValues\": [" + JsApiTunnel.serializeStatus(simpleapistatus)+ ", " + JsApiTunnel.serializeError(error) + ", " + JsApiTunnel.serializeTransaction(transaction)
                + "],\"callback\": \"" + val$array.optString(val$index, "-1") + "\"}";
        RalnevanWebViewClient.sendMessage(val$view, sMsg);
    }

}
