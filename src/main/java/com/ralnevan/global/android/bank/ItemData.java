/*
 * Holds one bank item's ID, name, price, description and image URL, and converts it to and from
 * JSON and a tunnel string. setFromJson and toJsonObject use the same five keys, so an object
 * written by toJsonObject reads back through createFromJson. The tunnel methods are built on those
 * two.
 */
package com.ralnevan.global.android.bank;

import com.ralnevan.global.android.data.TunnelTransmittable;
import com.ralnevan.global.android.data.User;
import com.ralnevan.global.android.data.tunnel.TunnelSerializer;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public final class ItemData implements TunnelTransmittable, Serializable {
    private static final long serialVersionUID = 1L;
    
    /**
     * Fields start as empty strings and price 0, so an item created with new and never filled
     * serializes with those values.
     */
    String mId = "";
    String mName = "";
    int mPrice = 0;
    String mDescription = "";
    String mImageUrl = "";

    public final String getId() {
        return mId;
    }

    /**
     * getItemId and setItemId read and write the same field as getId and setId.
     */
    public final String getItemId() {
        return mId;
    }

    public final void setId(String id) {
        mId = id;
    }

    public final void setItemId(String id) {
        mId = id;
    }
    
    public final String getName() {
        return mName;
    }
    
    public final void setName(String name) {
        mName = name;
    }

    public final int getPrice() {
        return mPrice;
    }

    public final void setPrice(int price) {
        mPrice = price;
    }
    
    public final String getDescription() {
        return mDescription;
    }
    
    public final void setDescription(String description) {
        mDescription = description;
    }
    
    public final String getImageUrl() {
        return mImageUrl;
    }
    
    public final void setImageUrl(String imageUrl) {
        mImageUrl = imageUrl;
    }
    
    public static ItemData createFromJson(JSONObject jsonObject) throws JSONException {
        ItemData item = new ItemData();
        item.setFromJson(jsonObject);
        return item;
    }
    
    /**
     * id and price are required: a missing value, or a price that is not an integer, throws
     * JSONException. Fields assigned before the throw keep their new values, so a missing price
     * leaves the ID and name already overwritten. The other three keys fall back to an empty
     * string.
     */
    public final void setFromJson(final JSONObject jsonObject) throws JSONException {
        mId = jsonObject.getString("id");
        mName = jsonObject.optString("name", "");
        mPrice = jsonObject.getInt("price");
        mDescription = jsonObject.optString("description", "");
        mImageUrl = jsonObject.optString("imageUrl", "");
    }
    
    /**
     * A JSONException here is rethrown unchecked, so callers always get either a filled object or
     * an exception.
     */
    public final JSONObject toJsonObject() {
        JSONObject result = new JSONObject();
        
        try {
            result.put("id", getId());
            result.put("name", getName());
            result.put("price", getPrice());
            result.put("description", getDescription());
            result.put("imageUrl", getImageUrl());
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }

        return result;
    }

    /**
     * Before parsing, copies the tunnel's itemId value under the User.Field.ID key; a missing
     * itemId stores an empty string there. A JSONException from parsing is rethrown unchecked.
     */
    @Override
    public final void updateWithJsonObjectFromTunnel(JSONObject jsonObject) {
        try {
            jsonObject.put(User.Field.ID.getKey(),jsonObject.optString("itemId"));
            this.setFromJson(jsonObject);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public final String toJsonStringForTunnel() {
        return TunnelSerializer.serialize("ItemData", toJsonObject());
    }
}
