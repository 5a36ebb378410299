/*
 * Wraps the delivered payload object and can send it to the web pages nested under "payload" in
 * typed tunnel JSON.
 */
package com.ralnevan.global.android.data;

import com.ralnevan.annotations.proguard.PublicAPI;
import com.ralnevan.global.android.data.tunnel.TunnelSerializer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The server's answer to a sent remote notification: the payload as it was delivered.
 */
@PublicAPI
public class RemoteNotificationResponse {
    private JSONObject payload;

    public RemoteNotificationResponse(JSONObject payload) {
        // A null payload becomes an empty object, so getPayload never returns null and the tunnel
        // JSON then carries "payload": {}.
        this.payload = payload != null ? payload : new JSONObject();
    }

    public JSONObject getPayload() {
        return payload;
    }

    public String toJsonStringForTunnel() {
        try {
            return TunnelSerializer.serialize("RemoteNotificationResponse", new JSONObject().put("payload", payload));
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }
}
