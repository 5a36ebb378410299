/*
 * Exercises people, invites, app data, blacklist and profanity calls against one TestGame server,
 * signed in as ann. Each Answer's slot 2 holds the result, and for paged calls slots 3 and 4 hold
 * the start index and the total. Some tests also read the server's stored data or its log of
 * received requests to check what was sent. App data changes persist on the shared server for
 * later tests in this class.
 */
package com.ralnevan.global.android.social.common;

import com.ralnevan.global.android.Answer;
import static com.ralnevan.global.android.Answer.nicknames;
import static org.junit.Assert.assertEquals;

import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.TestGame;
import com.ralnevan.global.android.data.User;
import com.ralnevan.global.android.lang.ErrorMap;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/** Jobs 16-26 of jobs.md: people, invites, app data, blacklist, profanity, signed in as ann. */
@RunWith(RobolectricTestRunner.class)
public class SocialDataTest {
    private static TestGame game;
    private static User ann;

    /** Ann (7) has three friends, of whom bob and dan play, app data and two blocked users. */
    private static TestGame signedIn() throws Exception {
        // The server is started once and then reused, so its data carries over between tests.
        if (game == null) {
            game = TestGame.start("'users': [{'id': '7', 'nickname': 'ann', 'password': 'pw', 'hasApp': true,"
                    + " 'friends': ['8', '9', '10'], 'blacklist': ['9', '10'],"
                    + " 'appdata': {'level': '3', 'hat': 'red', 'old': 'x', 'older': 'y'}},"
                    + " {'id': '8', 'nickname': 'bob', 'hasApp': true}, {'id': '9', 'nickname': 'cid'},"
                    + " {'id': '10', 'nickname': 'dan', 'hasApp': true}], 'profanity': ['darn']");
        }
        // Signing in again on each call restores ann's session, for example after the logout in
        // the first test.
        ann = game.signIn("ann", "pw");
        return game;
    }

    @Test
    public void currentUserNeedsASignedInUser() throws Exception {
        signedIn();
        // Without a session, getCurrentUser fails with COMMON_APIINVALID_SESSION.
        Ralnevan.__private.logout();
        final Answer none = new Answer();
        People.getCurrentUser(none::set);
        none.failed(ErrorMap.COMMON_APIINVALID_SESSION);

        // Signing in again shows the same call succeeds once there is a session.
        signedIn();
        final Answer me = new Answer();
        People.getCurrentUser(me::set);
        assertEquals("7", ((User) me.ok()[2]).getId());
        assertEquals("ann", ((User) me.ok()[2]).getNickname());
    }

    @Test
    public void usersById() throws Exception {
        signedIn();
        final Answer one = new Answer();
        final Answer many = new Answer();
        People.getUser("8", one::set);
        People.getUsers(Arrays.asList("9", "10"), many::set);
        assertEquals("bob", ((User) one.ok()[2]).getNickname());
        // The users come back in the order their ids were asked for.
        assertEquals(Arrays.asList("cid", "dan"), nicknames(many.ok()[2]));
    }

    @Test
    public void friendsPageFromStartIndex() throws Exception {
        signedIn();
        final Answer page = new Answer();
        // The count is 2 and the start index is 1 over friends 8, 9 and 10, so bob is skipped.
        // Slots 3 and 4 are the start 1 and the total 3.
        People.getFriends(ann, 2, 1, page::set);
        assertEquals(Arrays.asList("cid", "dan"), nicknames(page.ok()[2]));
        assertEquals(Arrays.asList(1, 3), Arrays.asList(page.get()[3], page.get()[4]));
    }

    @Test
    public void friendsWhoPlayTheGame() throws Exception {
        signedIn();
        final Answer page = new Answer();
        People.getFriendsWithGame("7", 10, 0, page::set);
        // Only bob and dan have hasApp set, so cid is dropped and the total in slot 4 is 2.
        assertEquals(Arrays.asList("bob", "dan"), nicknames(page.ok()[2]));
        assertEquals(2, page.get()[4]);
    }

    @Test
    public void invitesByEmail() throws Exception {
        signedIn();
        final Answer sent = new Answer();
        People.__private.sendFriendInviteToEmailIfPossible("eve@example.org", sent::set);
        sent.ok();
        // The server stores the invite with the sender's id 7.
        final JSONObject invite = game.server.data.getJSONArray("invites").getJSONObject(0);
        assertEquals("eve@example.org", invite.getString("email"));
        assertEquals("7", invite.getString("from"));
    }

    @Test
    public void readsAppData() throws Exception {
        signedIn();
        final Answer read = new Answer();
        // The key "none" has no entry and is left out of the map, not mapped to null.
        Appdata.getEntries(Arrays.asList("level", "hat", "none"), read::set);
        final Map<String, String> expected = new HashMap<String, String>();
        expected.put("level", "3");
        expected.put("hat", "red");
        assertEquals(expected, read.ok()[2]);
    }

    @Test
    public void writtenAppDataIsReadBack() throws Exception {
        signedIn();
        final Map<String, String> entries = new HashMap<String, String>();
        entries.put("stage", "5");
        entries.put("coins", "10");
        final Answer written = new Answer();
        Appdata.updateEntries(entries, written::set);
        // The answer lists the written keys; it is compared as a set because the order of a
        // HashMap's keys is not fixed.
        assertEquals(entries.keySet(), new HashSet<Object>((java.util.List<?>) written.ok()[2]));
        final Answer read = new Answer();
        Appdata.getEntries(Arrays.asList("stage", "coins"), read::set);
        assertEquals(entries, read.ok()[2]);
    }

    @Test
    public void deletedAppDataIsGone() throws Exception {
        signedIn();
        final Answer deleted = new Answer();
        Appdata.deleteEntries(Arrays.asList("old", "older", "none"), deleted::set);
        // Only keys that existed are reported as deleted, so "none" is dropped.
        assertEquals(Arrays.asList("old", "older"), deleted.ok()[2]);
        final Answer read = new Answer();
        Appdata.getEntries(Arrays.asList("old", "older"), read::set);
        assertEquals(Collections.emptyMap(), read.ok()[2]);

        final Answer noKeys = new Answer();
        Appdata.deleteEntries(Collections.<String>emptyList(), noKeys::set);
        // An empty key list fails with COMMON_APIMETHOD_INVALID_ARGUMENT.
        noKeys.failed(ErrorMap.COMMON_APIMETHOD_INVALID_ARGUMENT);
    }

    @Test
    public void blacklistAsIdsAndAsUsers() throws Exception {
        signedIn();
        final Answer ids = new Answer();
        // With a count of 10 and a start of 0, all blocked ids come back in fixture order.
        Blacklist.checkBlacklist("7", null, 10, 0, ids::set);
        assertEquals(Arrays.asList("9", "10"), ids.ok()[2]);
        final Answer users = new Answer();
        // The count is 1 and the start is 1 over blocked ids 9 and 10, giving dan. Slots 3 and 4
        // are the start 1 and the total 2.
        Blacklist.__private.checkBlacklistWithUsers(ann, 1, 1, users::set);
        assertEquals(Arrays.asList("dan"), nicknames(users.ok()[2]));
        assertEquals(Arrays.asList(1, 2), Arrays.asList(users.get()[3], users.get()[4]));
    }

    @Test
    public void blacklistPagePastTheEndIsEmptyWithoutALookup() throws Exception {
        signedIn();
        final Answer users = new Answer();
        // A start of 5 is past the two blocked ids, so the result is an empty list.
        Blacklist.__private.checkBlacklistWithUsers(ann, 10, 5, users::set);
        assertEquals(Collections.emptyList(), users.ok()[2]);
        // The last request the server received was the blacklist one, so no user lookup followed
        // it. The getUsers call below shows that a lookup with a null id list fails with invalid
        // argument.
        assertEquals("blacklist", game.server.received.get(game.server.received.size() - 1).getString("path").split("/")[0]);
        final Answer none = new Answer();
        People.getUsers(null, none::set);
        none.failed(ErrorMap.COMMON_APIMETHOD_INVALID_ARGUMENT);
    }

    @Test
    public void whetherAUserIsBlocked() throws Exception {
        signedIn();
        final Answer cid = new Answer();
        final Answer bob = new Answer();
        // Cid (9) is on ann's blacklist and bob (8) is not.
        Blacklist.__private.isUserBlocked("7", "9", cid::set);
        Blacklist.__private.isUserBlocked("7", "8", bob::set);
        assertEquals(true, cid.ok()[2]);
        assertEquals(false, bob.ok()[2]);
    }

    @Test
    public void profanityCheckTellsWhetherTextIsValid() throws Exception {
        signedIn();
        final Answer rude = new Answer();
        final Answer clean = new Answer();
        // "DARN" matches the fixture word "darn" despite the case. The result is true when the
        // text is free of listed words and false when it contains one.
        Profanity.checkProfanity("What a DARN shame!", rude::set);
        Profanity.checkProfanity("What a shame!", clean::set);
        assertEquals(false, rude.ok()[2]);
        assertEquals(true, clean.ok()[2]);
    }
}
