package com.ralnevan.global.android.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import com.ralnevan.global.android.bank.ItemData;
import com.ralnevan.us.android.data.MBUParcelableUser;
import com.ralnevan.us.android.data.MBUUser;
import com.ralnevan.us.android.data.RewardCampaign;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Objects read from the server's JSON and written to a page's JSON (shared/protocol.md keys). */
@RunWith(RobolectricTestRunner.class)
public class DataJsonTest {
    @Test
    public void serverUserReachesThePageAndSurvivesAnIntentParcel() throws Exception {
        final MBUParcelableUser user = MBUParcelableUser.fromJson(new JSONObject(
            "{\"id\":\"42\",\"nickname\":\"ann\",\"displayName\":\"Ann\",\"hasApp\":true,\"email\":\"a@b.c\"}"));
        assertEquals(42L, Long.parseLong(user.getId()));
        assertEquals("", user.getThumbnailUrl());

        final JSONObject page = new JSONObject(user.toJsonStringForTunnel());
        assertEquals("42", page.getString("id"));
        assertEquals("ann", page.getString("nickname"));
        assertTrue(page.getBoolean("hasApp"));
        assertEquals("User", page.getString("__\u0ca0type"));

        final Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(user, 0);
        parcel.setDataPosition(0);
        final User read = parcel.readParcelable(User.class.getClassLoader());
        parcel.recycle();
        assertTrue(read instanceof MBUParcelableUser);
        assertEquals("Ann", read.getDisplayName());
        assertEquals("a@b.c", ((MBUUser) read).getEmail());
    }

    @Test
    public void leaderboardAndScoreGoFromServerFieldsToThePage() throws Exception {
        final GameLeaderboard leaderboard = new GameLeaderboard();
        leaderboard.setFromJson(new JSONObject("{\"id\":\"7\",\"title\":\"Top\",\"scorePrecision\":2,\"reverse\":true}"));
        final JSONObject lb = new JSONObject(leaderboard.toJsonStringForTunnel());
        assertEquals("7", lb.getString("id"));
        assertEquals("Top", lb.getString("title"));
        assertEquals(2, lb.getInt("scorePrecision"));
        assertTrue(lb.getBoolean("reverse"));

        final Score score = new Score();
        score.setFromJson(new JSONObject("{\"userId\":\"42\",\"value\":12.5,\"displayValue\":\"12.5 pts\",\"rank\":3}"));
        final JSONObject s = new JSONObject(score.toJsonStringForTunnel());
        assertEquals(12.5, s.getDouble("value"), 0);
        assertEquals(3, s.getInt("rank"));
        assertEquals("12.5 pts", s.getString("displayValue"));
    }

    @Test
    public void gameNeedsNameAndAppKey() throws Exception {
        final Game game = new Game();
        game.loadFromJson(new JSONObject("{\"name\":\"g\",\"appKey\":\"k\",\"marketId\":\"com.g\",\"featured\":true}"));
        assertEquals("com.g", game.getMarketId());
        assertTrue(game.isFeatured());
        assertFalse(game.isCarousel());
        try {
            new Game().loadFromJson(new JSONObject("{\"name\":\"g\"}"));
            throw new AssertionError("a game without appKey was read");
        } catch (JSONException expected) {
        }
    }

    @Test
    public void pagesItemIdIsReadUnderTheUserIdKey() throws Exception {
        // ItemData copies the page's "itemId" under User.Field.ID's key and then reads "id".
        final ItemData item = new ItemData();
        item.updateWithJsonObjectFromTunnel(new JSONObject("{\"itemId\":\"sword\",\"price\":5}"));
        assertEquals("sword", item.getId());
    }

    @Test
    public void rewardCampaignTakesTheUidThatRewardCopiesAndItsCodes() throws Exception {
        // Reward.getActiveCampaigns copies the server's "id" under Field.UID's key.
        final JSONObject json = new JSONObject(
            "{\"id\":\"c1\",\"codes\":[{\"channel\":\"global\",\"code\":\"X1\",\"marketingCopy\":\"Play!\"}]}");
        json.put(RewardCampaign.Field.UID.getKey(), json.getString("id"));
        final RewardCampaign campaign = new RewardCampaign();
        campaign.setFromJson(json);
        assertEquals("c1", campaign.getUid());
        assertEquals("X1", campaign.getCodes().get(0).getCode());
        final JSONObject page = new JSONObject(campaign.toJsonStringForTunnel());
        assertEquals("global", page.getJSONArray("codes").getJSONObject(0).getString("channel"));
    }
}
