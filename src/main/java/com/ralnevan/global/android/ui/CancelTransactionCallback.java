/*
 * Turns the result of a debit cancellation into a bridge message and pushes it into the web view,
 * addressed to the JavaScript callback whose id is in the call's parameter array.
 */
package com.ralnevan.global.android.ui;

import com.ralnevan.global.android.bank.Debit;
import com.ralnevan.global.android.bank.Transaction;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.SimpleAPIStatus;

import org.json.JSONArray;

final class CancelTransactionCallback implements Debit.ICancelTransactionCallback {
    final RalnevanWebView webView;
    final JSONArray parameters;
    final int callbackIndex;

    CancelTransactionCallback(RalnevanWebView webView, JSONArray parameters, int callbackIndex) {
        this.webView = webView;
        this.parameters = parameters;
        this.callbackIndex = callbackIndex;
    }

    public final void onComplete(SimpleAPIStatus status, Error error, Transaction transaction) {
        StringBuilder message = new StringBuilder("{\"parameterValues\": [").append(JsApiTunnel.serializeStatus(status)).append(", ").append(JsApiTunnel.serializeError(error)).append(", ").append(JsApiTunnel.serializeTransaction(transaction));
        // Reads the callback id at callbackIndex and falls back to "-1" when that slot is missing.
        // The finished message goes to sendMessage as raw JSON.
        message.append("],\"callback\": \"").append(this.parameters.optString(this.callbackIndex, "-1")).append("\"}");
        RalnevanWebViewClient.sendMessage(this.webView, message.toString());
    }
}
