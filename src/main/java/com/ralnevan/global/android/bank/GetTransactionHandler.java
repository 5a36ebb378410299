/*
 * Turns the bank server's reply to a transaction request into a result for a
 * Debit.OnProcessTransactionComplete callback: a successful JSON body is parsed into a new
 * Transaction and passed to onSuccess, while a body that cannot be parsed or an error reply
 * reaches onError.
 */
package com.ralnevan.global.android.bank;

import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.support.Logger;
import com.ralnevan.global.android.webhelpers.BankHttpResponseHandler;
import com.ralnevan.ww.android.network.HttpClient;
import com.ralnevan.ww.android.network.HttpRequest;

import org.json.JSONException;
import org.json.JSONObject;

final class GetTransactionHandler extends BankHttpResponseHandler {
    final Debit.OnProcessTransactionComplete callback;

    GetTransactionHandler(HttpClient httpClient, HttpRequest httpRequest, Debit.OnProcessTransactionComplete cb) {
        super(httpClient, httpRequest);
        callback = cb;
    }

    @Override
    public void onSuccess(JSONObject result) {
        Logger.debug("RalnevanJsonHttpResponseHandler", "getTransaction - success");

        Transaction transaction = new Transaction();
        try {
            // A parse failure becomes INVALID_DATA and returns early, so onSuccess never receives
            // a partly filled transaction.
            transaction.setFromJson(result);
        } catch (final JSONException e) {
            Logger.error("RalnevanJsonHttpResponseHandler", e.getMessage(), e);
            callback.onError(new Error(ErrorMap.INVALID_DATA, e));
            return;
        }
        callback.onSuccess(transaction);
    }

    @Override
    public void onError(Error error, JSONObject json) {
        Logger.error("RalnevanJsonHttpResponseHandler", "getTransaction - error", error);
        // Server errors are forwarded to the callback unchanged.
        callback.onError(error);
    }
}
