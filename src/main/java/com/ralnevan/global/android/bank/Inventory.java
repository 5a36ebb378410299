/*
 * Fetches one bank inventory item by ID from the bank server and hands it to a callback. getItem
 * builds a GET request, gets a network client, and sets the client's credentials before sending. A
 * response handler then maps the server's item JSON into an ItemData. The second getItem overload
 * wraps the status-style IGetItemCallback in an OnGetItemComplete, so both overloads share one
 * request path.
 */
package com.ralnevan.global.android.bank;

import com.ralnevan.annotations.proguard.PublicAPI;
import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.support.Logger;
import com.ralnevan.global.android.webhelpers.BankHttpResponseHandler;
import com.ralnevan.ww.android.network.HttpClient;
import com.ralnevan.ww.android.network.HttpRequest;
import com.ralnevan.ww.android.network.lang.InvalidCredentialsConfigurationException;
import com.ralnevan.ww.android.network.util.AuthUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Inventory API -- give access to the Ralnevan bank inventory
 */
@PublicAPI
public final class Inventory {
    /**
     * Exactly one of the two methods is called per request: onSuccess with a filled item, or
     * onError with the failure.
     */
    @PublicAPI
    public static interface OnGetItemComplete {
        public void onSuccess(ItemData item);
        public void onError(Error error);
    }
    
    /**
     * Reports both outcomes through one method. On success the status is success, the error is
     * null and the item is set. On failure the status is error, the item is null and the error is
     * set.
     */
    @PublicAPI
    public static interface IGetItemCallback {
        public void onComplete(SimpleAPIStatus status, Error error, ItemData item);
    }

    /**
     * The result reaches the caller only through onComplete, never as a return value.
     */
    public static void getItem(final String itemId, final OnGetItemComplete onComplete) {
        // itemId is put into the path exactly as given, so the ID abc yields
        // bank/items/abc?os=Android.
        String path = "bank/items/" + itemId + "?os=Android";

        final HttpClient client;
        try {
            // A credentials configuration problem becomes an unchecked RuntimeException, so
            // onComplete hears nothing of it.
            client = Ralnevan.__private.createDefaultNetworkHandler().getClient(2);
        } catch (InvalidCredentialsConfigurationException e) {
            Logger.verbose("Inventory", "closeTrasaction exception:" + e);
            e.printStackTrace();
            throw new RuntimeException("Credentials are invalid");
        }
        
        // The Authorization header is built from the bank server URL and the app key, and must be
        // set before send.
        client.setCredentials(AuthUtils.createCredentials(Ralnevan.__private.getBankServerUrl2(), Ralnevan.getInstance().getAppKey()));

        HttpRequest req = new HttpRequest();
        req.setMethod("GET");
        req.setPath(path);        
        BankHttpResponseHandler handler = new BankHttpResponseHandler(client, req) {
            @Override
            public void onSuccess(JSONObject response) {
                Logger.verbose("RalnevanJsonHttpResponseHandler", "getDebitItem onSuccess " + response.toString());
                try {
                    // The server uses other keys than ItemData's own JSON: sku becomes the ID,
                    // value the price and display_name the name. A missing item, sku, value or
                    // display_name throws JSONException, which is reported as
                    // SERVER_UNEXPECTED_RESPONSE. A missing description or image_url becomes an
                    // empty string.
                    JSONObject jsonItem = response.getJSONObject("item");
                    ItemData item = new ItemData();
                    item.setId(jsonItem.getString("sku"));
                    item.setPrice(jsonItem.getInt("value"));
                    item.setDescription(jsonItem.optString("description"));
                    item.setImageUrl(jsonItem.optString("image_url"));
                    item.setName(jsonItem.getString("display_name"));
                    
                    onComplete.onSuccess(item);
                } catch (JSONException e) {
                    e.printStackTrace();
                    onComplete.onError(new Error(ErrorMap.SERVER_UNEXPECTED_RESPONSE, e));
                }
            }
    
            @Override
            public void onError(Error error, JSONObject detailedError) {
                // The handler's error is passed on unchanged, and detailedError is not forwarded.
                Logger.verbose("RalnevanJsonHttpResponseHandler", "onError " + error.getCode());
                onComplete.onError(error);
          }
        };

        client.send(req, handler);
    }
    
    /**
     * Adapts the callback, so a success arrives as (success, null, item) and a failure as (error,
     * error, null).
     */
    public static void getItem(String itemId, final IGetItemCallback onComplete) {
    	getItem(itemId, 
                new OnGetItemComplete() {
                    @Override public void onSuccess(ItemData itemData) {
                        onComplete.onComplete(SimpleAPIStatus.success, null, itemData);
                    }
                    
                    @Override public void onError(com.ralnevan.global.android.lang.Error error) {
                        onComplete.onComplete(SimpleAPIStatus.error, error, null);
                    }
                });
    }
}
