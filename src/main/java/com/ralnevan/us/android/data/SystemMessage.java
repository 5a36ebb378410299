/*
 * Reads a message's three strings from JSON once, and they are not changed afterwards. Title and
 * text serve QueuedMessage, so the queue can show the message as an alert.
 */
package com.ralnevan.us.android.data;

import com.ralnevan.annotations.proguard.PrivateAPI;

import org.json.JSONObject;

/**
 * A message from the platform, with a link to open or "" for none.
 * JSON keys: "title", "text", "link_url".
 */
@PrivateAPI
public class SystemMessage implements QueuedMessage {
    private final String title;
    private final String text;
    private final String linkUrl;

    /**
     * A missing key reads as "", which is how a message without "link_url" ends up with no link.
     */
    private SystemMessage(JSONObject data) {
        title = data.optString("title");
        text = data.optString("text");
        linkUrl = data.optString("link_url");
    }

    public static SystemMessage fromJSON(JSONObject data) {
        return new SystemMessage(data);
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public String getText() {
        return text;
    }

    public String getLinkUrl() {
        return linkUrl;
    }
}
