/*
 * Builds the notification JSON step by step: the four setters are fixed-key shortcuts into
 * putExtra, and toJson exposes the accumulated object for sending.
 */
package com.ralnevan.global.android.data;

import com.ralnevan.annotations.proguard.PublicAPI;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The content of a remote notification: the keys that RemoteNotificationHandler reads on the
 * receiving device, and the extras beside them. A later put replaces an earlier one of the same key.
 */
@PublicAPI
public class RemoteNotificationPayload {
    private final JSONObject json = new JSONObject();

    public void setMessage(String message) {
        // Same key as any extra named "message", so whichever call comes last wins.
        putExtra("message", message);
    }

    public void setStyle(String style) {
        putExtra("style", style);
    }

    public void setIconUrl(String iconUrl) {
        putExtra("iconUrl", iconUrl);
    }

    public void setCollapseKey(String collapseKey) {
        putExtra("collapseKey", collapseKey);
    }

    /** A null value removes the key. */
    public void putExtra(String key, String value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            // put fails only for a null key, so putExtra(null, ...) ends here as a
            // RuntimeException.
            throw new RuntimeException(e);
        }
    }

    /** What the sender posts. */
    public JSONObject toJson() {
        // The internal object itself is returned, so puts made later change what the caller
        // already holds, and the caller's changes alter this payload.
        return json;
    }
}
