/*
 * Exercises the game catalogue, the store intent, push notifications, reward campaigns and codes,
 * and viral sharing against one TestGame server. The server is started once per class, and every
 * test signs ann in again before it runs. Each API answer is captured in an Answer: ok() asserts
 * success and returns the slots, slot 2 holds the result, and failed() asserts the given ErrorMap
 * entry. Some tests then read the server's stored data or its analytics to confirm side effects.
 */
package com.ralnevan.global.android.social.common;

import com.ralnevan.global.android.Answer;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.ralnevan.global.android.TestGame;
import com.ralnevan.global.android.data.Game;
import com.ralnevan.global.android.data.RemoteNotificationPayload;
import com.ralnevan.global.android.data.RemoteNotificationResponse;
import com.ralnevan.global.android.data.User;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.us.android.data.RewardCampaign;
import com.ralnevan.us.android.data.RewardCampaignCode;
import com.ralnevan.ww.android.social.Reward;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Jobs 33-39 of jobs.md: game catalogue and store, push, reward campaigns and codes, viral share; signed in as ann. */
@RunWith(RobolectricTestRunner.class)
public class GamesPushRewardTest {
    /**
     * Static so the fixture server and its data persist across tests in this class, including data
     * that earlier tests changed.
     */
    private static TestGame game;

    private static void signedIn() throws Exception {
        // The server is started only on the first call; later calls reuse it.
        if (game == null) {
            // The fixture is single-quoted JSON. Ann is user 7 and bob is user 8. Racer (appKey
            // 'app') is what getCurrentGame returns, c1 has a facebook code and a global code, and
            // reward code R1 names bob as its inviter.
            game = TestGame.start("'users': [{'id': '7', 'nickname': 'ann', 'password': 'pw'}, {'id': '8', 'nickname': 'bob'}],"
                    + " 'games': [{'appKey': 'app', 'name': 'Racer', 'marketId': 'com.example.racer'},"
                    + "  {'appKey': 'other', 'name': 'Other'}, {'appKey': 'third', 'name': 'Third'}],"
                    + " 'campaigns': [{'id': 'c1', 'codes': [{'channel': 'facebook', 'code': 'F1', 'marketingCopy': 'Race me on Facebook'},"
                    + "  {'channel': 'global', 'code': 'G1', 'marketingCopy': 'Race me'}]}, {'id': 'c2'}],"
                    + " 'reward_codes': {'R1': {'inviter': '8', 'payload': '50 coins'}}");
        }
        // Signing in on every call means each test starts with ann's session, whatever an earlier
        // test did.
        game.signIn("ann", "pw");
    }

    private static List<String> names(Object games) {
        final List<String> out = new ArrayList<String>();
        // The cast expects a List of Game and throws ClassCastException on anything else.
        for (Object g : (List<?>) games) {
            out.add(((Game) g).getName());
        }
        return out;
    }

    @Test
    public void gameCatalogue() throws Exception {
        signedIn();
        final Answer page = new Answer();
        final Answer other = new Answer();
        final Answer current = new Answer();
        // The count is 2 and the start index is 1, so Racer at index 0 is skipped, giving Other
        // and Third.
        Games.getGames(2, 1, page::set);
        Games.getGame("other", other::set);
        Games.getCurrentGame(current::set);
        assertEquals(Arrays.asList("Other", "Third"), names(page.ok()[2]));
        // For this page, answer slots 3 and 4 hold 1 and 2.
        assertEquals(Arrays.asList(1, 2), Arrays.asList(page.get()[3], page.get()[4]));
        assertEquals("Other", ((Game) other.ok()[2]).getName());
        assertEquals("Racer", ((Game) current.ok()[2]).getName());
    }

    @Test
    public void opensTheGameInTheStore() throws Exception {
        signedIn();
        final Answer current = new Answer();
        Games.getCurrentGame(current::set);
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Robolectric's shadow records the started activity instead of launching it, so the VIEW
        // intent built from Racer's marketId can be inspected below.
        Games.openInMarket(activity, (Game) current.ok()[2]);
        final Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=com.example.racer", market.getDataString());
    }

    @Test
    public void sendsPushesToAnotherUser() throws Exception {
        signedIn();
        final RemoteNotificationPayload payload = new RemoteNotificationPayload();
        payload.setMessage("Your turn");
        final Answer sent = new Answer();
        RemoteNotification.send("8", payload, sent::set);
        // The response echoes the delivered payload, so the message set above can be read back
        // from it.
        assertEquals("Your turn", ((RemoteNotificationResponse) sent.ok()[2]).getPayload().getString("message"));

        final Answer byId = new Answer();
        // The key list and value list pair up by position, giving lap=3 and car=red in the payload
        // next to message, badge, sound and collapseKey. The badge 2 is read back as the string
        // "2".
        RemoteNotification.__private.sendNotificationById("8", "Again", 2, "ding", "turns", "largeIcon", "http://i/1.png",
                Arrays.asList("lap", "car"), Arrays.asList("3", "red"), byId::set);
        final JSONObject delivered = ((RemoteNotificationResponse) byId.ok()[2]).getPayload();
        assertEquals("Again|2|ding|turns|3|red", delivered.getString("message") + "|" + delivered.getString("badge") + "|"
                + delivered.getString("sound") + "|" + delivered.getString("collapseKey") + "|" + delivered.getString("lap")
                + "|" + delivered.getString("car"));
        // Index 1 of the fixture users is bob. His two notifications come from the two sends
        // above, and the second one records sender 7 and has the fifth argument stored as the
        // payload's style.
        final JSONArray bobs = game.server.data.getJSONArray("users").getJSONObject(1).getJSONArray("notifications");
        assertEquals(2, bobs.length());
        assertEquals("7", bobs.getJSONObject(1).getString("from"));
        assertEquals("largeIcon", bobs.getJSONObject(1).getJSONObject("payload").getString("style"));

        final Answer uneven = new Answer();
        // One key with two values cannot be paired, so the answer fails with INVALID_DATA.
        RemoteNotification.__private.sendNotificationById("8", "Odd", 0, null, null, null, null,
                Arrays.asList("lap"), Arrays.asList("3", "red"), uneven::set);
        uneven.failed(ErrorMap.INVALID_DATA);
    }

    @Test
    public void pushSettingIsKept() throws Exception {
        signedIn();
        final Answer before = new Answer();
        RemoteNotification.getRemoteNotificationsEnabled(before::set);
        // The setting starts as true when the fixture sets nothing, and the false written below is
        // still returned by a later read.
        assertEquals(true, before.ok()[2]);
        final Answer set = new Answer();
        RemoteNotification.setRemoteNotificationsEnabled(false, set::set);
        set.ok();
        final Answer after = new Answer();
        RemoteNotification.getRemoteNotificationsEnabled(after::set);
        assertEquals(false, after.ok()[2]);
    }

    @Test
    public void activeRewardCampaigns() throws Exception {
        signedIn();
        final Answer campaigns = new Answer();
        Reward.getActiveCampaigns(campaigns::set);
        final List<?> list = (List<?>) campaigns.ok()[2];
        // c2 is listed even though it has no codes, and c1's codes keep their fixture order.
        assertEquals(2, list.size());
        final RewardCampaign first = (RewardCampaign) list.get(0);
        assertEquals("c1", first.getUid());
        assertEquals("c2", ((RewardCampaign) list.get(1)).getUid());
        assertEquals(Arrays.asList("F1", "G1"), Arrays.asList(first.getCodes().get(0).getCode(), first.getCodes().get(1).getCode()));
    }

    @Test
    public void redeemsARewardCode() throws Exception {
        signedIn();
        final Answer redeemed = new Answer();
        Reward.redeemRewardCode("R1", redeemed::set);
        final Object[] r = redeemed.ok();
        // Redeeming R1 returns the inviter (bob, from inviter '8') in slot 2, 1 in slot 3 and the
        // fixture payload in slot 4.
        assertEquals("bob", ((User) r[2]).getNickname());
        assertEquals(Arrays.asList(1, "50 coins"), Arrays.asList(r[3], r[4]));

        final Answer empty = new Answer();
        // An empty code fails with INVALID_DATA.
        Reward.redeemRewardCode("", empty::set);
        empty.failed(ErrorMap.INVALID_DATA);
    }

    @Test
    public void viralShareOfTheCampaignCode() throws Exception {
        signedIn();
        final Answer facebook = new Answer();
        // The facebook channel selects c1, its facebook code F1, and the current game Racer.
        Service.__private.openViralChannel("facebook", facebook::set);
        final Object[] r = facebook.ok();
        assertEquals(Arrays.asList("c1", "F1", "Racer"),
                Arrays.asList(r[2], ((RewardCampaignCode) r[3]).getCode(), ((Game) r[4]).getName()));

        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Service.__private.shareViralMessage(activity);
        // The chooser is started asynchronously, so the test idles the loopers until an activity
        // has been recorded.
        TestGame.idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        final Intent chooser = shadowOf(activity).getNextStartedActivity();
        final Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Share Racer", chooser.getStringExtra(Intent.EXTRA_TITLE));
        // The shared text is the global code's copy "Race me", not the facebook copy, and the
        // subject is the game name.
        assertEquals(Arrays.asList(Intent.ACTION_SEND, "Racer", "Race me"), Arrays.asList(share.getAction(),
                share.getStringExtra(Intent.EXTRA_SUBJECT), share.getStringExtra(Intent.EXTRA_TEXT)));
        // The analytics event also arrives asynchronously. Every "other" event must then carry the
        // global code G1.
        TestGame.idleUntil(() -> game.events().contains("other"));
        final JSONArray events = game.server.data.getJSONArray("analytics");
        for (int i = 0; i < events.length(); i++) {
            if (events.getJSONObject(i).getString("name").equals("other")) {
                assertEquals("G1", events.getJSONObject(i).getJSONObject("payload").getString("code"));
            }
        }
    }
}
