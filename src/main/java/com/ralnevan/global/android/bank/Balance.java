/*
 * Reads the bank balance through the SDK's network handler and reports it by callback. refresh
 * reuses that read and turns its outcome into a local broadcast for listeners such as the balance
 * buttons. Both paths go through one getBalance, so the credential check, request setup and
 * response parsing are shared.
 */
package com.ralnevan.global.android.bank;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.ralnevan.annotations.proguard.PublicAPI;
import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.support.Logger;
import com.ralnevan.global.android.webhelpers.BankHttpResponseHandler;
import com.ralnevan.ww.android.network.HttpClient;
import com.ralnevan.ww.android.network.HttpRequest;
import com.ralnevan.ww.android.network.lang.InvalidCredentialsConfigurationException;
import com.ralnevan.ww.android.network.util.AuthUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Balance API -- the signed-in user's coin balance on the Ralnevan bank.
 */
@PublicAPI
public final class Balance {
    /**
     * Callbacks for getBalance, called on the main thread: the balance with its currency and the
     * currency's icon URL, or the error.
     */
    @PublicAPI
    public static interface GetBalanceCallback {
        /**
         * balance always comes from the response; currency and currencyIconURL arrive empty, not
         * null, when the server omits them.
         */
        public void onSuccess(int balance, String currency, String currencyIconURL);
        public void onError(Error error);
    }

    private Balance() {
    }

    /**
     * Without an analytics manager, no store visit id goes to the network handler.
     */
    public static void getBalance(GetBalanceCallback onComplete) {
        getBalance(null, onComplete);
    }

    /**
     * Fetches bank/balance. The analytics manager, when given, names the store visit the request
     * belongs to. Misconfigured credentials answer BANK_ERROR_INVALID_CREDENTIALS synchronously.
     */
    public static void getBalance(IBankAnalyticsManager analyticsManager, GetBalanceCallback onComplete) {
        final HttpClient client;
        try {
            client = Ralnevan.__private.createNetworkHandler(
                    analyticsManager == null ? null : analyticsManager.getStorVisitId()).getClient(2);
        } catch (InvalidCredentialsConfigurationException e) {
            Logger.error("Balance", "getBalance exception:" + e, e);
            // This callback runs on the caller's thread, before any request exists, and the method
            // returns without sending.
            onComplete.onError(new Error(ErrorMap.BANK_ERROR_INVALID_CREDENTIALS, e));
            return;
        }
        client.setCredentials(AuthUtils.createCredentials(Ralnevan.__private.getBankServerUrl2(),
                Ralnevan.getInstance().getAppKey()));
        HttpRequest request = new HttpRequest();
        request.setMethod("GET");
        request.setPath("bank/balance");
        client.send(request, new BankHttpResponseHandler(client, request) {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    // getInt throws when balance is missing or not a number, and that becomes
                    // SERVER_UNEXPECTED_RESPONSE. optString gives "" for absent fields, so
                    // {"balance":120} yields onSuccess(120, "", "").
                    onComplete.onSuccess(response.getInt("balance"), response.optString("currency"),
                            response.optString("currency_icon_url"));
                } catch (JSONException e) {
                    onComplete.onError(new Error(ErrorMap.SERVER_UNEXPECTED_RESPONSE, e));
                }
            }

            @Override
            public void onError(Error error, JSONObject response) {
                // The response body that came with the error is dropped; callers see only the
                // Error.
                onComplete.onError(error);
            }
        });
    }

    public static void refresh() {
        refresh(null);
    }

    /**
     * Fetches the balance again after a debit or credit and sends it to the balance buttons: local
     * broadcast "BalanceMightBeUpdated" with the int extra "balance", left out when the balance
     * could not be read.
     */
    public static void refresh(IBankAnalyticsManager analyticsManager) {
        getBalance(analyticsManager, new GetBalanceCallback() {
            @Override
            public void onSuccess(int balance, String currency, String currencyIconURL) {
                // Listeners can tell the two outcomes apart only by whether the balance extra is
                // present.
                send(new Intent("BalanceMightBeUpdated").putExtra("balance", balance));
            }

            @Override
            public void onError(Error error) {
                Logger.warn("Balance", "refresh failed", error);
                send(new Intent("BalanceMightBeUpdated"));
            }
        });
    }

    /**
     * LocalBroadcastManager keeps the broadcast inside the app, bound to the SDK's application
     * context rather than to any activity.
     */
    private static void send(Intent intent) {
        LocalBroadcastManager.getInstance(Ralnevan.__private.getAppContext()).sendBroadcast(intent);
    }
}
