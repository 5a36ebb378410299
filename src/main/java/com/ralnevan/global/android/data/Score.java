/*
 * A score record merged from server JSON by setFromJson and written out for the web pages by
 * toJsonStringForTunnel, which always emits all five fields. value holds the number and
 * displayValue a separate text form, and neither is derived from the other here.
 */
package com.ralnevan.global.android.data;

import com.ralnevan.annotations.proguard.PublicAPI;
import com.ralnevan.global.android.data.tunnel.TunnelSerializer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A user's score on a leaderboard. The server and the web pages use the same keys, the fields
 * that Leaderboard requests.
 */
@PublicAPI
public class Score {
    private String userId = "";
    private double value = 0;
    private String displayValue = "";
    private int rank = 0;
    private String updated = "";

    public String getUserId() {
        return userId;
    }

    public double getValue() {
        return value;
    }

    public String getDisplayValue() {
        return displayValue;
    }

    public int getRank() {
        return rank;
    }

    public String getUpdated() {
        return updated;
    }

    /** A key missing from the JSON leaves its field as it was. */
    public void setFromJson(JSONObject json) {
        userId = json.optString("userId", userId);
        // A numeric string such as "12.5" is parsed to 12.5; a missing or non-numeric value keeps
        // the previous value.
        value = json.optDouble("value", value);
        displayValue = json.optString("displayValue", displayValue);
        // A fractional rank is truncated, so 3.7 stores 3.
        rank = json.optInt("rank", rank);
        updated = json.optString("updated", updated);
    }

    public String toJsonStringForTunnel() {
        try {
            // Values still at their defaults are written too, as "", 0 or 0.0.
            return TunnelSerializer.serialize("Score", new JSONObject().put("userId", userId).put("value", value)
                .put("displayValue", displayValue).put("rank", rank).put("updated", updated));
        } catch (JSONException e) {
            // Reached only when value is NaN or infinite, which put rejects.
            throw new RuntimeException(e);
        }
    }
}
