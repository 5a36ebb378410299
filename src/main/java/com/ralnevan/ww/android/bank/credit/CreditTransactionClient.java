/*
 * Sends one credit request for a single item to the bank server and turns the server's JSON reply
 * into a call on a CreateTransactionCallback. createTransaction builds the body from the comment,
 * sku, receipt and the analytics visit id. It then gets an HTTP client for that visit, attaches
 * credentials derived from the server URL and app key, and POSTs to "bank/credit". The anonymous
 * response handler picks which callback method runs.
 */
package com.ralnevan.ww.android.bank.credit;

import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.bank.IBankAnalyticsManager;
import com.ralnevan.global.android.webhelpers.BankHttpResponseHandler;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.support.Logger;
import com.ralnevan.ww.android.network.HttpClient;
import com.ralnevan.ww.android.network.HttpRequest;
import com.ralnevan.ww.android.network.lang.InvalidCredentialsConfigurationException;
import com.ralnevan.ww.android.network.util.AuthUtils;
import com.ralnevan.ww.android.network.util.JsonBody;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public final class CreditTransactionClient {
    private static String logTag = "USBankCredit";

    /**
     * For a request that gets a response, exactly one method runs. onTransactionId runs when
     * "success" is true; onFailure gets the raw reply when it is false or unreadable; onError runs
     * when the handler reports an error.
     */
    public interface CreateTransactionCallback {
        void onError(Error error);

        void onFailure(JSONObject response);

        void onTransactionId(String transactionId);
    }

    public static void createTransaction(String comment, String sku, String receipt, IBankAnalyticsManager analytics, final CreateTransactionCallback callback) {
        JsonBody requestEntity;
        Logger.debug(logTag, "createTransaction");
        try {
            JSONObject params = new JSONObject();
            params.put("comment", comment);
            JSONObject item = new JSONObject();
            item.put("sku", sku);
            // Quantity is always 1; the method takes no parameter for it.
            item.put("quantity", 1);
            params.put("item", item);
            params.put("receipt", receipt);
            params.put("os", "Android");
            params.put("storvisitid", analytics.getStorVisitId());
            requestEntity = new JsonBody(params.toString());
            // getStorVisitId is read once for the body and once here for the network handler, so
            // both carry the same visit only if the analytics object returns a stable id.
            HttpClient client = Ralnevan.__private.createNetworkHandler(analytics.getStorVisitId()).getClient(2);
            client.setCredentials(AuthUtils.createCredentials(Ralnevan.__private.getBankServerUrl2(), Ralnevan.getInstance().getAppKey()));
            HttpRequest req = new HttpRequest();
            req.setMethod("POST");
            req.setPath("bank/credit");
            req.setBody(requestEntity);
            client.send(req, new BankHttpResponseHandler(client, req) {
                @Override
                public final void onSuccess(JSONObject jsonObject) {
                    Logger.debug("RalnevanJsonHttpResponseHandler", "createTransaction onSuccess " + jsonObject.toString());
                    try {
                        // getBoolean throws when "success" is missing or not a boolean, and
                        // getString throws when "transaction_id" is missing. Both cases land in
                        // the catch and become onFailure with the same reply.
                        if (jsonObject.getBoolean("success")) {
                            callback.onTransactionId(jsonObject.getString("transaction_id"));
                        } else {
                            callback.onFailure(jsonObject);
                        }
                    } catch (JSONException e) {
                        Logger.error("RalnevanJsonHttpResponseHandler", "createTransaction with exception", e);
                        callback.onFailure(jsonObject);
                    }
                }

                @Override
                public final void onError(Error error, JSONObject jsonObject) {
                    Logger.debug("RalnevanJsonHttpResponseHandler", "createTransaction with error " + error.toString());
                    callback.onError(error);
                }
            });
        } catch (JSONException e) {
            // Exceptions raised while building the request are only logged and printed, and none
            // of the callback methods runs for them.
            Logger.debug(logTag, "createTransaction exception:" + e);
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            Logger.debug(logTag, "createTransaction exception:" + e);
            e.printStackTrace();
        } catch (InvalidCredentialsConfigurationException e) {
            Logger.debug(logTag, "createTransaction exception:" + e);
            e.printStackTrace();
            // A credentials configuration failure is rethrown as an unchecked exception, so it
            // reaches the caller instead of being absorbed like the two cases above.
            throw new RuntimeException("Credentials are invalid");
        }
    }
}
