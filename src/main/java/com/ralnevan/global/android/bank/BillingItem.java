/*
 * Pairs an ItemData with a purchase quantity and moves it through JSON under the keys "item" and
 * "quantity". It does this both for plain use and for the tunnel, where the object is serialized
 * under the "BillingItem" tag and refreshed in place from incoming JSON.
 */
package com.ralnevan.global.android.bank;

import com.ralnevan.global.android.data.TunnelTransmittable;
import com.ralnevan.global.android.data.tunnel.TunnelSerializer;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents an item to be purchased, with its ItemData and a quantity
 */
public class BillingItem implements TunnelTransmittable, Serializable, Cloneable {

    private static final long serialVersionUID = 1L;

    private ItemData mItem;
    /**
     * Defaults to 1, the same value setFromJson uses when the JSON has no quantity.
     */
    private int mQuantity = 1;

    public ItemData getItem() {
        return mItem;
    }

    public void setItem(ItemData item) {
        mItem = item;
    }

    public int getQuantity() {
        return mQuantity;
    }

    public void setQuantity(int quantity) {
        mQuantity = quantity;
    }

    public static BillingItem createFromJson(JSONObject json) throws JSONException {
        BillingItem billingItem = new BillingItem();
        billingItem.setFromJson(json);
        return billingItem;
    }

    /**
     * "item" is required, and its absence throws JSONException; "quantity" falls back to 1.
     */
    public void setFromJson(JSONObject json) throws JSONException {
        setItem(ItemData.createFromJson(json.getJSONObject("item")));
        setQuantity(json.optInt("quantity", 1));
    }

    /**
     * A JSONException here is only printed, so the returned object may lack keys.
     */
    public JSONObject toJsonObject() {
        JSONObject json = new JSONObject();
        try {
            json.put("item", getItem().toJsonObject());
            json.put("quantity", getQuantity());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Object.clone copies fields shallowly, so the clone shares the same ItemData instance; null
     * is returned if cloning throws.
     */
    @Override
    public Object clone() {
        try {
            return super.clone();
        } catch (Exception ex) {
            return null;
        }
    }

    @Override
    public void updateWithJsonObjectFromTunnel(JSONObject json) {
        // Checked JSON errors are rethrown unchecked because this method declares no exceptions.
        try {
            setFromJson(json);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public String toJsonStringForTunnel() {
        return TunnelSerializer.serialize("BillingItem", toJsonObject());
    }

}
