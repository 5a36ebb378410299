package com.ralnevan.global.android.bank;

import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.support.Logger;
import com.ralnevan.global.android.support.Pair;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Encodes and decodes payload JSON objects.
 */
public class PayloadTranscoder implements Serializable {
    private static final long serialVersionUID = 1L;

    /** Make a payload JSON object from a store visit ID and a credit item. */
    public JSONObject makePayload(String storeVisitId, BankCreditItem item) {
        // The payload holds "s" (store visit ID), "i" (item JSON) and, when a session user exists,
        // "userid".
        Logger.debug("PayloadTranscoder", "makePayload: storeVisitId=" + storeVisitId);

        JSONObject result = new JSONObject();
        try {
            result.put("s", storeVisitId);
            result.put("i", item.toJSON(true, 190));
            // A missing session or current user throws NullPointerException here. It is logged,
            // and the payload is returned without "userid".
            try {
                // Add user ID to JSON
                result.put("userid", Ralnevan.__private.getSession().getCurrentUser().getId());
            } catch (NullPointerException e) {
                Logger.info("PayloadTranscoder", "NullPointerException in makePayload: ", e);
            }
        } catch (JSONException e) {
            // On JSONException the keys already put stay in the returned object, so the result may
            // be partial.
            Logger.info("PayloadTranscoder", "JSONException in makePayload: ", e);
        }

        Logger.debug("PayloadTranscoder", "makePayload: " + result);
        return result;
    }

    /** Decode a payload String to get the storeVisitId and bankCreditItem. */
    public Pair<String, BankCreditItem> decodePayload(String payloadString) {
        // Null or unparseable input returns Pair.of("") instead of throwing.
        if (payloadString == null) return Pair.of("");
        try {
            JSONObject payload = new JSONObject(payloadString);
            return decodePayload(payload);
        } catch (JSONException e) {
            return Pair.of("");
        }
    }

    /** Decode a payload JSON object to get the storeVisitId and bankCreditItem. */
    public Pair<String, BankCreditItem> decodePayload(JSONObject payload) {
        Logger.debug("PayloadTranscoder", "decodePayload: " + payload);

        // "i" is read before "s". If "s" is missing, the pair has a credit item but a null visit
        // ID. If "i" is missing, both are null. This method never throws JSONException.
        String storeVisitId = null;
        BankCreditItem creditItem = null;
        try {
            JSONObject itemJson = payload.getJSONObject("i");
            creditItem = new BankCreditItem(itemJson, true);
            storeVisitId = payload.getString("s");
        } catch (JSONException e) {
            Logger.info("PayloadTranscoder", "JSONException in decodePayload: ", e);
        }

        return new Pair<String, BankCreditItem>(storeVisitId, creditItem);
    }
}
