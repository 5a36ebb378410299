/*
 * Three strings read from JSON and not changed afterwards. The constructor and toJson are
 * package-private, so only this package builds and writes codes, and both use the same three keys.
 */
package com.ralnevan.us.android.data;

import com.ralnevan.annotations.proguard.PublicAPI;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A campaign's invite code for one channel ("facebook", "global", ...), with the text to share.
 */
@PublicAPI
public class RewardCampaignCode {
    private final String channel;
    private final String code;
    private final String marketingCopy;

    /**
     * Missing keys give "", so a code never holds null, and toJson writes all three keys every
     * time.
     */
    RewardCampaignCode(JSONObject json) {
        channel = json.optString("channel");
        code = json.optString("code");
        marketingCopy = json.optString("marketingCopy");
    }

    public String getChannel() {
        return channel;
    }

    public String getCode() {
        return code;
    }

    public String getMarketingCopy() {
        return marketingCopy;
    }

    JSONObject toJson() {
        final JSONObject json = new JSONObject();
        try {
            json.put("channel", channel).put("code", code).put("marketingCopy", marketingCopy);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        return json;
    }
}
