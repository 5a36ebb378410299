/*
 * A leaderboard description merged in from server or page JSON by setFromJson and sent back to the
 * web pages as typed tunnel JSON. The tunnel path (updateWithJsonObjectFromTunnel) and the direct
 * path share setFromJson, so both keep the fields a message leaves out. toJsonStringForTunnel
 * always writes all thirteen fields, so a round trip through the page keeps every value.
 */
package com.ralnevan.global.android.data;

import com.ralnevan.annotations.proguard.PublicAPI;
import com.ralnevan.global.android.data.tunnel.TunnelSerializer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A leaderboard of the game. The server and the web pages use the same keys, the fields that
 * Leaderboard requests.
 */
@PublicAPI
public class GameLeaderboard implements TunnelTransmittable {
    private String id = "";
    private String appId = "";
    private String title = "";
    private String unit = "";
    private String scoreFormat = "";
    private int scorePrecision = 0;
    private String iconUrl = "";
    private boolean allowLowerScore = false;
    private boolean reverse = false;
    private double defaultScore = 0;
    private boolean archived = false;
    private String published = "";
    private String updated = "";

    public String getId() {
        return id;
    }

    public String getAppId() {
        return appId;
    }

    public String getTitle() {
        return title;
    }

    public String getUnit() {
        return unit;
    }

    public String getScoreFormat() {
        return scoreFormat;
    }

    public int getScorePrecision() {
        return scorePrecision;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public boolean isAllowLowerScore() {
        return allowLowerScore;
    }

    public boolean isReverse() {
        return reverse;
    }

    public double getDefaultScore() {
        return defaultScore;
    }

    public boolean isArchived() {
        return archived;
    }

    public String getPublished() {
        return published;
    }

    public String getUpdated() {
        return updated;
    }

    /** A key missing from the JSON leaves its field as it was. */
    public void setFromJson(JSONObject json) {
        // Each optX call passes the current value as its fallback, so partial JSON merges: with
        // title "Top" already set, {"unit":"pts"} changes unit and leaves title "Top".
        id = json.optString("id", id);
        appId = json.optString("appId", appId);
        title = json.optString("title", title);
        unit = json.optString("unit", unit);
        scoreFormat = json.optString("scoreFormat", scoreFormat);
        // optInt also accepts numeric strings and truncates fractions, so "scorePrecision": 2.9
        // stores 2; a value that cannot be converted keeps the old precision.
        scorePrecision = json.optInt("scorePrecision", scorePrecision);
        iconUrl = json.optString("iconUrl", iconUrl);
        // optBoolean accepts a boolean or the strings "true"/"false" in any case; anything else
        // keeps the current flag.
        allowLowerScore = json.optBoolean("allowLowerScore", allowLowerScore);
        reverse = json.optBoolean("reverse", reverse);
        // A string holding a number is parsed too, so "10.5" gives 10.5; a missing or non-numeric
        // value keeps the old default score.
        defaultScore = json.optDouble("defaultScore", defaultScore);
        archived = json.optBoolean("archived", archived);
        published = json.optString("published", published);
        updated = json.optString("updated", updated);
    }

    @Override
    public void updateWithJsonObjectFromTunnel(JSONObject object) {
        // The page's data merges through the same path as server JSON, so keys the page omits keep
        // their values.
        setFromJson(object);
    }

    @Override
    public String toJsonStringForTunnel() {
        try {
            // Every field is written, even ones never loaded, so the page always receives all
            // keys, with "", 0 or false for unset ones.
            return TunnelSerializer.serialize("GameLeaderboard", new JSONObject()
                .put("id", id).put("appId", appId).put("title", title).put("unit", unit)
                .put("scoreFormat", scoreFormat).put("scorePrecision", scorePrecision).put("iconUrl", iconUrl)
                .put("allowLowerScore", allowLowerScore).put("reverse", reverse).put("defaultScore", defaultScore)
                .put("archived", archived).put("published", published).put("updated", updated));
        } catch (JSONException e) {
            // put rejects a NaN or infinite number, and optDouble turns the string "NaN" into NaN,
            // so such a defaultScore surfaces here as a RuntimeException.
            throw new RuntimeException(e);
        }
    }
}
