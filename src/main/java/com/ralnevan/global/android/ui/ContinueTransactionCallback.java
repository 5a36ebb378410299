package com.ralnevan.global.android.ui;

import com.ralnevan.global.android.bank.Debit;
import com.ralnevan.global.android.bank.Transaction;
import com.ralnevan.global.android.lang.CancelableAPIStatus;

import org.json.JSONArray;

/**
 * Proxy for receiving onComplete() event
 */
final class ContinueTransactionCallback implements Debit.IContinueTransactionCallback {
    final RalnevanWebView val$view;
    final JSONArray val$array;
    final int val$index;

    ContinueTransactionCallback(RalnevanWebView ralnevanWebView, JSONArray jsonarray, int i) {
        val$view = ralnevanWebView;
        val$array = jsonarray;
        val$index = i;
    }

    /**
     * Although this method is named onComplete like the plain-status proxies, it reports a
     * CancelableAPIStatus. The first value is therefore serialized with serializeCancelableStatus.
     */
    public void onComplete(CancelableAPIStatus cancelableapistatus, com.ralnevan.global.android.lang.Error error, Transaction transaction) {
        String sMsg = "{\"parameterValues\": [" + JsApiTunnel.serializeCancelableStatus(cancelableapistatus)+ ", " + JsApiTunnel.serializeError(error) + ", "
                + JsApiTunnel.serializeTransaction(transaction) + "],\"callback\": \"" + val$array.optString(val$index, "-1") + "\"}";
        RalnevanWebViewClient.sendMessage(val$view, sMsg);
    }

}
