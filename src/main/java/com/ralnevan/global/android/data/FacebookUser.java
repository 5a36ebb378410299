/*
 * Holds a friend's three strings, filled only through setters and read back only as typed tunnel
 * JSON; there are no getters, so the object is filled first and then serialized.
 */
package com.ralnevan.global.android.data;

import com.ralnevan.annotations.proguard.PublicAPI;
import com.ralnevan.global.android.data.tunnel.TunnelSerializer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A Facebook friend: its Facebook id, name and picture URL.
 */
@PublicAPI
public class FacebookUser {
    /**
     * A setter given null makes the key vanish from the tunnel JSON, because put with a null value
     * removes the key.
     */
    private String uid = "";
    private String name = "";
    private String picture = "";

    public void setUid(String uid) {
        this.uid = uid;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPicture(String picture) {
        this.picture = picture;
    }

    public String toJsonStringForTunnel() {
        try {
            return TunnelSerializer.serialize("FacebookUser",
                new JSONObject().put("uid", uid).put("name", name).put("picture", picture));
        } catch (JSONException e) {
            // With a non-null key and string values, put has nothing to reject, so the checked
            // exception is only rethrown unchecked.
            throw new RuntimeException(e);
        }
    }
}
