/*
 * A stateless helper that every tunnel-capable class calls to tag its field object with a type
 * name before it goes to the web pages.
 */
package com.ralnevan.global.android.data.tunnel;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Writes an object for the JavaScript tunnel: its fields plus its type name under the escaped key
 * "__\u0ca0type", which cannot clash with a field and which the tunnel strips from what the page
 * sends back.
 */
public final class TunnelSerializer {
    private TunnelSerializer() {
    }

    public static String serialize(String typeName, JSONObject fields) {
        try {
            // Reparsing fields.toString() makes a copy, so the caller's object never gains the
            // type key; the copy keeps every field and adds the type name.
            return new JSONObject(fields.toString()).put("__\u0ca0type", typeName).toString();
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }
}
