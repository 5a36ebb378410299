/*
 * Holds one bank transaction: its ID, billing items, comment, state and published and updated
 * strings, with conversion to and from JSON and a tunnel string. States map to and from lowercase
 * strings through StateFromString and StringForState. setFromJson and toJsonObject use the same
 * keys, and the tunnel methods are built on them.
 */
package com.ralnevan.global.android.bank;

import com.ralnevan.annotations.proguard.PublicAPI;
import com.ralnevan.global.android.data.TunnelTransmittable;
import com.ralnevan.global.android.data.tunnel.TunnelSerializer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Additional Bank API -- Bank Transaction
 */
@PublicAPI
public class Transaction implements TunnelTransmittable, Cloneable {
    @PublicAPI
    public enum TransactionState {
        /**
         * STATE_SAME has no string form of its own: it writes as an empty string and reads back as
         * STATE_INVALID.
         */
        STATE_NEW, STATE_AUTHORIZED, STATE_CANCELED, STATE_OPEN, STATE_CLOSED, STATE_SAME, STATE_INVALID,
    }
    
    String transactionId = "";
    /**
     * Stays null until set, and toJsonObject then writes an empty array. setFromJson always
     * replaces it with a new list.
     */
    List<BillingItem> items;
    String comment = "";
    TransactionState state = TransactionState.STATE_INVALID;
    String published = "";
    String updated = "";

    /**
     * getId, getTransactionId and getUid all return the one ID field, and the three setters below
     * all write it.
     */
    public String getId() {
        return transactionId;
    }
    public String getTransactionId() {
        return transactionId;
    }
    public String getUid() {
        return transactionId;
    }
    
    public void setId(String id) {
        this.transactionId = id;
    }
    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }
    public void setUid(String uid) {
        this.transactionId = uid;
    }

    public List<BillingItem> getItems() {
        return items;
    }
    public void setItems(List<BillingItem> items) {
        this.items = items;
    }

    public String getComment() {
        return comment;
    }
    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getStateString() {
        return StringForState(state);
    }
    public TransactionState getState() {
        return state;
    }
    public TransactionState getStateEnum() {
        return state;
    }
    public void setState(TransactionState state) {
        this.state = state;
    }

    public String getPublished() {
        return published;
    }
    public void setPublished(String published) {
        this.published = published;
    }

    /**
     * getUpdate and getUpdated share one field, as do setUpdate and setUpdated.
     */
    public String getUpdate() {
        return updated;
    }
    public String getUpdated() {
        return updated;
    }
    public void setUpdate(String updated) {
        this.updated = updated;
    }
    public void setUpdated(String updated) {
        this.updated = updated;
    }
    public static Transaction createFromJson(JSONObject jsonObject) throws JSONException {
        Transaction t = new Transaction();
        t.setFromJson(jsonObject);
        return t;
    }

    /**
     * Matching is exact and case-sensitive, so Open or an unknown word gives STATE_INVALID. A null
     * argument throws NullPointerException.
     */
    public static TransactionState StateFromString(String str) {
        if (str.equals("authorized")) {
            return TransactionState.STATE_AUTHORIZED;
        } else if (str.equals("canceled")) {
            return TransactionState.STATE_CANCELED;
        } else if (str.equals("closed")) {
            return TransactionState.STATE_CLOSED;
        } else if (str.equals("new")) {
            return TransactionState.STATE_NEW;
        } else if (str.equals("open")) {
            return TransactionState.STATE_OPEN;
        } else {
            return TransactionState.STATE_INVALID;
        }
    }

    /**
     * The reverse of StateFromString for the five named states; STATE_INVALID, STATE_SAME and
     * anything else give an empty string. A null state throws NullPointerException from the
     * switch.
     */
    public static String StringForState(TransactionState state) {
        switch (state) {
        case STATE_AUTHORIZED:
            return "authorized";
        case STATE_CANCELED:
            return "canceled";
        case STATE_CLOSED:
            return "closed";
        case STATE_NEW:
            return "new";
        case STATE_OPEN:
            return "open";
        default:
        case STATE_INVALID:
            return "";
        }
    }
    /**
     * state, published and updated are required, and a missing one throws JSONException after the
     * ID and comment are already set. Missing id or comment become empty strings, and a missing
     * items array gives an empty list. Each array element is read with optJSONObject, which yields
     * null for a non-object element.
     */
    public void setFromJson(final JSONObject jsonObject) throws JSONException {
        setId(jsonObject.optString("id", ""));
        setComment(jsonObject.optString("comment", ""));
        setState(Transaction.StateFromString(jsonObject.getString("state")));
        setPublished(jsonObject.getString("published"));
        setUpdated(jsonObject.getString("updated"));
        final List<BillingItem> items = new ArrayList<BillingItem>();
        final JSONArray jsonItems = jsonObject.optJSONArray("items");
        if (jsonItems != null) {
            for (int i = 0; i < jsonItems.length(); ++i) {
                BillingItem item = BillingItem.createFromJson(jsonItems.optJSONObject(i));
                items.add(item);
            }
        }
        setItems(items);
    }

    public JSONObject toJsonObject() {
        JSONObject result = new JSONObject();
        try {
            // The id key is left out when the ID is null or empty, so a new transaction writes no
            // ID.
            if (getId() != null && getId().length() != 0) {
                result.put("id", getId());
            }
            
            result.put("comment", getComment());
            result.put("state", getStateString());
            result.put("published", getPublished());
            result.put("updated", getUpdated());
            
            JSONArray jsonItems = new JSONArray();
            if (items != null) {
                for(final BillingItem item : items) {
                    jsonItems.put(item.toJsonObject());
                }
            }
            result.put("items", jsonItems);
        } catch (JSONException e) {
            // On a JSONException the object built so far is returned instead of throwing.
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Object.clone makes a shallow copy, so the clone shares the same items list. Any exception
     * here returns null.
     */
    @Override
    public Object clone() {
        try {
            return super.clone();
        } catch (Exception e) {
            return null;
        }
    }
    
    /**
     * A JSONException from parsing is rethrown unchecked.
     */
    @Override
    public void updateWithJsonObjectFromTunnel(JSONObject object) {
        try {
            this.setFromJson(object);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }
    
    /**
     * Passes the type name exactly as written, with toJsonObject's output, to TunnelSerializer.
     */
    @Override
    public String toJsonStringForTunnel() {
        return TunnelSerializer.serialize("Tranaction", toJsonObject());
    }
}
