/*
 * Holds one purchasable credit product as strings: its SKU, display price, credit amount and
 * currency. It converts the product to and from JSON using one of two key schemes, full names or
 * single-letter keys when isTunnel is true. getItems fetches the product list from the bank server
 * with a GET request. It builds one BankCreditItem per entry of the response's "items" array and
 * hands the list, or an error, to the ItemsCallback.
 */
package com.ralnevan.global.android.bank;

import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.support.Logger;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.webhelpers.BankHttpResponseHandler;
import com.ralnevan.ww.android.network.HttpClient;
import com.ralnevan.ww.android.network.HttpRequest;
import com.ralnevan.ww.android.network.lang.InvalidCredentialsConfigurationException;
import com.ralnevan.ww.android.network.util.AuthUtils;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The CreditItem object is a representation of a Ralnevan Credit product, it
 * contains the product identifier, the formal currency value, and the amount of
 * Credits awarded upon purchase.
 */
public class BankCreditItem implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * The item's SKU, this is what should be passed to the market IAP
     * subsystem.
     */
    private String sku;

    /**
     * The price of the item in the local currency in a human readable form. For
     * example "$4.00"
     */
    private String price;

    /**
     * The number of Ralnevan Credits granted upon purchase of this item.
     */
    private String value;

    /** The currency code. For example USD */
    private String currency;

    public BankCreditItem() {}

    /**
     * Reads the four fields with the key set chosen by isTunnel. sku, value and currency are
     * required, and getString throws JSONException when one is absent. The price is read with
     * optString, so it becomes an empty string when missing.
     */
    public BankCreditItem(JSONObject jsonObject, boolean isTunnel) throws JSONException {
        setSku(jsonObject.getString(isTunnel ? "s" : "sku"));
        setPrice(jsonObject.optString(isTunnel ? "d" : "display_origin_price"));

        setValue(jsonObject.getString(isTunnel ? "v" : "value"));
        setCurrency(jsonObject.getString(isTunnel ? "c" : "currency"));
    }

    /**
     * Writes the same keys the JSON constructor reads, so an item written and read back with the
     * same isTunnel flag keeps its price, value and currency. The SKU survives unchanged only if
     * it fits within skuMaxIndentifierLength, and it must be set before calling.
     */
    public JSONObject toJSON(boolean isTunnel, int skuMaxIndentifierLength) throws JSONException {
        JSONObject jsObj = new JSONObject();
        String sku = getSku();

        // Limit how long the sku can be by trimming it in the middle.
        if (getSku().length() > skuMaxIndentifierLength) {
            // Three characters are reserved for the "..." marker, and the rest is split evenly
            // between head and tail. With a limit of 10 and a 14-character SKU, 7/2 gives 3, so
            // the result is the first 3 characters, "...", and the last 3, which is 9 characters
            // in all.
            int availableLength = skuMaxIndentifierLength - 3;
            sku = sku.substring(0, availableLength / 2) + "..."
                    + sku.substring(sku.length() - availableLength / 2, sku.length());
        }

        jsObj.put(isTunnel ? "s" : "sku", sku);
        jsObj.put(isTunnel ? "d" : "display_origin_price", getPrice());

        jsObj.put(isTunnel ? "v" : "value", getValue());
        jsObj.put(isTunnel ? "c" : "currency", getCurrency());
        return jsObj;
    }

    public void setSku(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getPrice() {
        return price;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getCurrency() {
        return currency;
    }

    public interface ItemsCallback {
        void onSuccess(ArrayList<BankCreditItem> items);
        void onError(Error error);
    }

    /**
     * Runs asynchronously: one of onComplete's methods is called from the response handler once
     * the request finishes. Invalid credentials are not reported through the callback. They are
     * thrown to the caller as a RuntimeException before any request is sent.
     */
    public static void getItems(IBankAnalyticsManager analyticsManager,
            final ItemsCallback onComplete) {
        String path = "bank/items?product_id=0&os=Android";

        HttpClient httpClient = null;
        try {
            httpClient = Ralnevan.__private.createNetworkHandler(analyticsManager.getStorVisitId())
                    .getClient(2);
        } catch (InvalidCredentialsConfigurationException e) {
            Logger.warn("BankCreditItem", "closeTrasaction exception:" + e);
            e.printStackTrace();
            throw new RuntimeException("Credentials are invalid");
        }
        // Credentials are built from the bank server URL and the app key and are set on the client
        // before the request is sent.
        httpClient.setCredentials(AuthUtils.createCredentials(Ralnevan.__private.getBankServerUrl2(),
                Ralnevan.getInstance().getAppKey()));
        HttpRequest request = new HttpRequest();
        request.setMethod("GET");
        request.setPath(path);

        httpClient.send(request, new BankHttpResponseHandler(httpClient, request) {

            @Override
            public void onSuccess(JSONObject jsonResponse) {
                JSONArray itemsResponseArray;
                try {
                    itemsResponseArray = jsonResponse.getJSONArray("items");
                    // The list is passed on only after every entry parses. One malformed entry
                    // sends INVALID_DATA through onError and discards the items already read.
                    ArrayList<BankCreditItem> creditItems = new ArrayList<BankCreditItem>();
                    for (int i = 0; i < itemsResponseArray.length(); i++) {

                        JSONObject itemJson = itemsResponseArray.getJSONObject(i);
                        // The server response is parsed with the full key names, hence false.
                        BankCreditItem creditItem = new BankCreditItem(itemJson, false);
                        creditItems.add(creditItem);
                    }
                    onComplete.onSuccess(creditItems);
                } catch (JSONException e) {
                    e.printStackTrace();
                    onComplete.onError(new Error(ErrorMap.INVALID_DATA, e));
                }
            }

            @Override
            public void onError(Error error, JSONObject jsonResponse) {
                onComplete.onError(error);
            }
        });

    }
}
