/*
 * Holds one campaign read from server JSON and writes it back out through TunnelSerializer.
 * setFromJson replaces the whole state each time, and toJsonStringForTunnel emits the same "uid"
 * and "codes" keys that it reads, so the two round-trip.
 */
package com.ralnevan.us.android.data;

import com.ralnevan.annotations.proguard.PublicAPI;
import com.ralnevan.global.android.data.tunnel.TunnelSerializer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An active reward campaign: its id and its invite codes, one a channel.
 */
@PublicAPI
public class RewardCampaign {
    /** The JSON keys. */
    @PublicAPI
    public enum Field {
        UID("uid"), CODES("codes");

        private final String key;

        private Field(String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }
    }

    private String uid = "";
    /**
     * The list object itself is final, and getCodes returns it directly. Callers therefore see
     * later reloads, and any change they make reaches toJsonStringForTunnel.
     */
    private final List<RewardCampaignCode> codes = new ArrayList<RewardCampaignCode>();

    public String getUid() {
        return uid;
    }

    public List<RewardCampaignCode> getCodes() {
        return codes;
    }

    /** "uid" is required; the codes replace the ones held. */
    public void setFromJson(JSONObject json) throws JSONException {
        // uid is read before the codes are cleared, so a missing uid throws with the old state
        // left whole.
        uid = json.getString(Field.UID.getKey());
        codes.clear();
        final JSONArray jsonCodes = json.optJSONArray(Field.CODES.getKey());
        // A missing or non-array "codes" leaves the list empty. An entry that is not an object
        // throws, and the codes added before it stay.
        for (int i = 0; jsonCodes != null && i < jsonCodes.length(); i++) {
            codes.add(new RewardCampaignCode(jsonCodes.getJSONObject(i)));
        }
    }

    public String toJsonStringForTunnel() {
        final JSONArray jsonCodes = new JSONArray();
        for (RewardCampaignCode code : codes) {
            jsonCodes.put(code.toJson());
        }
        try {
            // e.g. uid "c1" with one code passes
            // {"uid":"c1","codes":[{"channel":…,"code":…,"marketingCopy":…}]} under the type name
            // "RewardCampaign".
            return TunnelSerializer.serialize("RewardCampaign",
                new JSONObject().put(Field.UID.getKey(), uid).put(Field.CODES.getKey(), jsonCodes));
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }
}
