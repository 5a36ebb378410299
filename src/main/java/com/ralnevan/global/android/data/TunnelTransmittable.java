package com.ralnevan.global.android.data;

import org.json.JSONObject;

/**
 * An object that crosses the JavaScript tunnel between the SDK and its web pages.
 */
public interface TunnelTransmittable {
    /** One JSON value, spliced as is into the message sent to the page. */
    String toJsonStringForTunnel();

    /** Takes the fields of an object the page sent, its escaped keys already stripped. */
    void updateWithJsonObjectFromTunnel(JSONObject object);
}
