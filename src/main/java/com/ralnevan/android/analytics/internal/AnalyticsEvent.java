/*
 * A value object that the reporters turn into JSON: a name, a creation timestamp and an optional
 * payload, with constructors that build common payload shapes.
 */
package com.ralnevan.android.analytics.internal;

import org.json.JSONObject;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** A named event, the time it happened and what it is about (payload, may be null). */
public class AnalyticsEvent {
    final String name;
    /**
     * Stamped in epoch milliseconds when the event is built, not when it is sent, so an event kept
     * on disk and retried keeps its original time.
     */
    final long time = System.currentTimeMillis();
    protected JSONObject payload;

    public AnalyticsEvent(String name) {
        this(name, null);
    }

    public AnalyticsEvent(String name, JSONObject payload) {
        this.name = name;
        this.payload = payload;
    }

    public AnalyticsEvent(String name, int value) {
        // A value of 5, for example, gives the payload {"value":5}.
        this(name, new JSONObject(Collections.singletonMap("value", value)));
    }

    /** A reward campaign's event: its id and the code of the channel it went through. */
    public AnalyticsEvent(String name, String campaignId, String code) {
        this(name, new JSONObject(campaign(campaignId, code)));
    }

    private static Map<String, String> campaign(String campaignId, String code) {
        final Map<String, String> map = new HashMap<String, String>();
        map.put("campaign_id", campaignId);
        map.put("code", code);
        return map;
    }
}
