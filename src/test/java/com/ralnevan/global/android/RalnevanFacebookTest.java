/*
 * Covers Facebook sign-in, registration, linking and the FacebookSession helpers, with the
 * Facebook library stubbed by an account set through Facebook.setAccount. A test picks the account
 * the player would sign in with and makes the SDK call. It then builds FacebookInitActivity to
 * play the sign-in screen and reads the callback through an Answer. The shared game holds ann, bob
 * already linked to fb2, a game with urlName tiles, and a campaign with a Facebook code. Every
 * test starts signed out, and start() is called again inside a test to sign out between cases.
 */
package com.ralnevan.global.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;

import com.facebook.android.Facebook;
import com.ralnevan.global.android.Ralnevan.__private.RalnevanFacebookLoginStatus;
import com.ralnevan.global.android.data.FacebookUser;
import com.ralnevan.global.android.data.User;
import com.ralnevan.global.android.lang.CancelableAPIStatus;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.social.common.FacebookInitActivity;
import com.ralnevan.global.android.social.common.FacebookSession;
import com.ralnevan.global.android.social.common.Service;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

/** Jobs 10-12 and 15: Facebook sign-in, registration and linking, and the Facebook helpers of the pages. */
@RunWith(RobolectricTestRunner.class)
public class RalnevanFacebookTest {
    private static TestGame game;

    @Before
    public void start() throws Exception {
        if (game == null) {
            game = TestGame.start("'users': [{'id': '7', 'nickname': 'ann', 'password': 'pw', 'email': 'a@x'},"
                    + " {'id': '8', 'nickname': 'bob', 'email': 'b@x', 'social': {'facebook': 'fb2'}}],"
                    + " 'games': [{'appKey': 'app', 'name': 'game', 'displayName': 'Tiles', 'urlName': 'tiles'}],"
                    + " 'campaigns': [{'id': 'c1', 'codes': [{'channel': 'facebook', 'code': 'FB1', 'marketingCopy': 'Join'}]}]");
        }
        // Signed out of both, with the account the player signs in to Facebook with given by each test.
        final Answer reply = new Answer();
        // Logs out before every test; only the status is recorded, and awaiting it makes sure the
        // logout has finished first.
        Service.executeLogout((s, e) -> reply.set(s));
        reply.await();
    }

    private static Facebook.Account account(String id, String email, String name) {
        // Each account's access token is "token-" plus its id, for example token-fb2 for bob.
        final Facebook.Account account = new Facebook.Account(id, email, name, "token-" + id);
        Facebook.setAccount(account);
        return account;
    }

    /** The Facebook sign-in screen the SDK starts: the player signs in there (or cancels), then waits for the answer. */
    private static Object[] signInOnFacebook(Answer reply) throws Exception {
        // setup() runs the screen through create, start and resume, which is where the stubbed
        // sign-in happens; the answer is awaited afterwards.
        Robolectric.buildActivity(FacebookInitActivity.class).setup();
        return reply.await();
    }

    @Test
    public void logsInWithFacebook() throws Exception {
        final Answer reply = new Answer();
        account("fb2", "b@x", "Bob Roe");
        Ralnevan.__private.loginWithFacebook((s, e, data, u) -> reply.set(s, e, data, u));
        final Object[] bob = signInOnFacebook(reply);
        assertEquals(RalnevanFacebookLoginStatus.success, bob[0]);
        // fb2 is linked to bob, so the sign-in picks user 8.
        assertEquals("8", ((User) bob[3]).getId());
        assertEquals("bob", Ralnevan.__private.getSession().getCurrentUser().getNickname());

        // A Facebook account whose e-mail address belongs to another player.
        start();
        account("fb3", "a@x", "Ann Lee");
        Ralnevan.__private.loginWithFacebook((s, e, data, u) -> reply.set(s, e, data, u));
        final Object[] taken = signInOnFacebook(reply);
        // fb3's email a@x belongs to ann, so no sign-in happens, and the third value lists the
        // clashing address.
        assertEquals(RalnevanFacebookLoginStatus.takenEmailAddress, taken[0]);
        assertEquals(106, ((Error) taken[1]).getCode());
        assertEquals(Arrays.asList("a@x"), taken[2]);

        // The player cancels the Facebook sign-in.
        start();
        // With no account the stubbed screen acts as if the player cancelled.
        Facebook.setAccount(null);
        Ralnevan.__private.loginWithFacebook((s, e, data, u) -> reply.set(s, e, data, u));
        final Object[] cancelled = signInOnFacebook(reply);
        assertEquals(RalnevanFacebookLoginStatus.cancelled, cancelled[0]);
        assertEquals(ErrorMap.LOGINREG_LOGIN_CANCELLED.getCode(), ((Error) cancelled[1]).getCode());
    }

    @Test
    public void registersWithFacebook() throws Exception {
        final Answer reply = new Answer();
        account("fb4", "dee@x", "Dee Doe");
        Ralnevan.__private.loginWithFacebook((s, e, data, u) -> reply.set(s, e, data, u));
        final Object[] fresh = signInOnFacebook(reply);
        // fb4 and dee@x match nobody, so the SDK reports a new address and hands it over for
        // registration.
        assertEquals(RalnevanFacebookLoginStatus.newEmailAddress, fresh[0]);
        assertEquals(Arrays.asList("dee@x"), fresh[2]);

        // A Facebook registration still needs a free name; ann is taken, so the result is 409.
        Ralnevan.__private.registerWithFacebook("ann", 1, (s, e, u) -> reply.set(s, e, u));
        final Object[] taken = reply.await();
        assertEquals(SimpleAPIStatus.error, taken[0]);
        assertEquals(409, ((Error) taken[1]).getCode());

        Ralnevan.__private.registerWithFacebook("dee", 1, (s, e, u) -> reply.set(s, e, u));
        final Object[] done = reply.await();
        assertEquals(SimpleAPIStatus.success, done[0]);
        assertEquals("dee", ((User) done[2]).getNickname());
        final JSONObject dee = game.user("dee");
        assertEquals("dee@x", dee.getString("email"));
        // The first name is taken from the Facebook name "Dee Doe".
        assertEquals("Dee", dee.getString("firstName"));
        assertEquals("true", dee.getString("termsAccepted"));
        // The new user is stored with fb4 as its Facebook id.
        assertEquals("fb4", dee.getJSONObject("social").getString("facebook"));
    }

    @Test
    public void registersWithABirthdayThatHidesPartOfTheDate() throws Exception {
        final Answer reply = new Answer();
        // The month and day shown, the year hidden; then the year alone: the default date fills the rest.
        final String[][] shownAndKept = {{"04/12", "1980-04-12"}, {"1990", "1990-1-1"}};
        for (int i = 0; i < shownAndKept.length; i++) {
            // Signs out again so that each round starts fresh.
            start();
            // Ids fb10 and fb11 and addresses eve0@x and eve1@x keep the rounds apart from each
            // other and from the seeded users.
            account("fb1" + i, "eve" + i + "@x", "Eve Poe").birthday = shownAndKept[i][0];
            Ralnevan.__private.loginWithFacebook((s, e, data, u) -> reply.set(s, e, data, u));
            assertEquals(RalnevanFacebookLoginStatus.newEmailAddress, signInOnFacebook(reply)[0]);
            Ralnevan.__private.registerWithFacebook("eve" + i, 1, (s, e, u) -> reply.set(s, e, u));
            assertEquals(SimpleAPIStatus.success, reply.await()[0]);
            assertEquals(shownAndKept[i][1], game.user("eve" + i).getString("birthday"));
        }
    }

    @Test
    public void linksTheAccountToFacebook() throws Exception {
        final Answer reply = new Answer();
        // Signed out, with no Facebook profile: nothing to link.
        Ralnevan.__private.linkFacebookAccount((s, e) -> reply.set(s, e));
        // Signed out and with no Facebook profile, the link fails with MISSING_DATA.
        assertEquals(ErrorMap.MISSING_DATA.getCode(), ((Error) reply.await()[1]).getCode());

        game.signIn("ann", "pw");
        account("fb5", "ann@fb", "Ann Lee");
        // Gets the Facebook session first, so there is a profile to link.
        FacebookSession.ensureLoggedIn(game.activity, (s, e) -> reply.set(s, e));
        assertEquals(SimpleAPIStatus.success, signInOnFacebook(reply)[0]);
        Ralnevan.__private.linkFacebookAccount((s, e) -> reply.set(s, e));
        assertEquals(SimpleAPIStatus.success, reply.await()[0]);
        // ann's record now holds fb5 under social.facebook.
        assertEquals("fb5", game.user("ann").getJSONObject("social").getString("facebook"));

        // From now on Facebook signs ann in.
        start();
        account("fb5", "ann@fb", "Ann Lee");
        Ralnevan.__private.loginWithFacebook((s, e, data, u) -> reply.set(s, e, data, u));
        // fb5 now signs in user 7, ann.
        assertEquals("7", ((User) signInOnFacebook(reply)[3]).getId());
    }

    @Test
    public void pagesUseTheFacebookSession() throws Exception {
        final Answer reply = new Answer();
        final Activity activity = game.activity;
        // Everything is signed out at this point, so no session is valid.
        FacebookSession.isSessionValid((s, valid) -> reply.set(s, valid));
        assertEquals(false, reply.await()[1]);
        Facebook.setAccount(null);
        FacebookSession.ensureLoggedIn(activity, (s, e) -> reply.set(s, e));
        // Without an account the sign-in screen ends with FACEBOOK_CANCEL.
        assertEquals(ErrorMap.FACEBOOK_CANCEL.getCode(), ((Error) signInOnFacebook(reply)[1]).getCode());

        game.signIn("ann", "pw");
        final Facebook.Account me = account("fb6", "ann@fb", "Ann Lee");
        final Facebook.Account zed = new Facebook.Account("fb7", "z@fb", "Zed", "token-fb7");
        // Zed is added first and Amy second as ann's Facebook friends.
        me.friends.add(zed);
        me.friends.add(new Facebook.Account("fb8", "m@fb", "Amy", "token-fb8"));
        FacebookSession.ensureLoggedIn(activity, (s, e) -> reply.set(s, e));
        assertEquals(SimpleAPIStatus.success, signInOnFacebook(reply)[0]);
        FacebookSession.isSessionValid((s, valid) -> reply.set(s, valid));
        assertEquals(true, reply.await()[1]);

        // The call with 1 and 1 gives one friend, Zed, whose tunnel JSON carries the name.
        FacebookSession.getFriends(1, 1, (s, e, friends) -> reply.set(s, e, friends));
        final List<?> second = (List<?>) reply.await()[2];
        assertEquals(1, second.size());
        assertTrue(((FacebookUser) second.get(0)).toJsonStringForTunnel().contains("Zed"));

        // The share post uses the campaign's Facebook copy "Join" and a download link for the
        // tiles game tagged with utm_campaign Game Invites.
        FacebookSession.showShareDialog(activity, (s, e) -> reply.set(s, e));
        assertEquals(CancelableAPIStatus.success, reply.await()[0]);
        final Bundle post = me.posts.get(0);
        assertEquals("Join", post.getString("description"));
        assertEquals("Game Invites", Uri.parse(post.getString("link")).getQueryParameter("utm_campaign"));
        assertTrue(post.getString("link").startsWith("http://ralnevan.com/games/tiles/download"));

        // Inviting fb7 posts to Zed's account, with from set to fb6.
        FacebookSession.showInviteDialog(activity, "fb7", (s, e) -> reply.set(s, e));
        assertEquals(CancelableAPIStatus.success, reply.await()[0]);
        assertEquals("fb6", zed.posts.get(0).getString("from"));
        // fb9 is not one of ann's friends; that invite fails with FACEBOOK_ERROR.
        FacebookSession.showInviteDialog(activity, "fb9", (s, e) -> reply.set(s, e));
        assertEquals(ErrorMap.FACEBOOK_ERROR.getCode(), ((Error) reply.await()[1]).getCode());
        // The share and the invite each report an analytics event, facebookself and
        // facebookfriend.
        TestGame.idleUntil(() -> game.events().containsAll(Arrays.asList("facebookself", "facebookfriend")));
    }
}
