/*
 * Exercises account calls against a TestGame started once, with one seeded user, ann (id 7,
 * password pw), plus system and queued messages. Each test makes an SDK call with a lambda that
 * records into an Answer, waits with await, and checks both the callback values and what the fake
 * server stored or received. All tests share the one game and its server data, so state such as
 * registered users carries over between them. The last test checks the steps that follow every
 * sign-in: the device token, retried events, the message queue and the analytics user.
 */
package com.ralnevan.global.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.facebook.android.Facebook;
import com.ralnevan.global.android.c2dm.C2DMBaseReceiver;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.social.common.Auth;
import com.ralnevan.global.android.social.common.Service;
import com.ralnevan.us.android.data.QueuedMessage;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Jobs 6-9, 13, 14 and 59: the account calls a game and its pages make, and what runs after every sign-in. */
@RunWith(RobolectricTestRunner.class)
public class RalnevanAccountTest {
    private static TestGame game;

    @Before
    public void start() throws Exception {
        // Clears any Facebook account that another test or test class set.
        Facebook.setAccount(null);
        if (game == null) {
            game = TestGame.start("'users': [{'id': '7', 'nickname': 'ann', 'password': 'pw', 'email': 'a@x'}],"
                    + " 'system_messages': [{'title': 'Hi'}], 'messages': [{'key': 'com.plusplus.system_message', 'data': {'title': 'News'}}]");
        }
    }

    private static int code(Object error) {
        return ((Error) error).getCode();
    }

    @Test
    public void logsInWithNameAndPassword() throws Exception {
        final Answer reply = new Answer();
        Ralnevan.__private.loginWithUsernameAndPasswordCallback("ann", "wrong", (s, e) -> reply.set(s, e));
        final Object[] wrong = reply.await();
        assertEquals(SimpleAPIStatus.error, wrong[0]);
        // A wrong password comes back as an error with code 403 rather than as success.
        assertEquals(403, code(wrong[1]));

        // signIn returns the signed-in user, whose id 7 matches the seeded record.
        assertEquals("7", game.signIn("ann", "pw").getId());
        assertEquals("ann", Ralnevan.__private.getSession().getCurrentUser().getNickname());
        assertTrue(Ralnevan.__private.isSessionReady());
    }

    @Test
    public void registersAndRefusesATakenName() throws Exception {
        final Answer reply = new Answer();
        Ralnevan.__private.registerUser("cat", "pw2", "c@x", 1, (s, e) -> reply.set(s, e));
        assertEquals(SimpleAPIStatus.success, reply.await()[0]);
        assertEquals("c@x", game.user("cat").optString("email"));
        // Registering with 1 as the fourth argument stores receiveEmail as the string "true".
        assertEquals("true", game.user("cat").optString("receiveEmail"));
        assertEquals("cat", Ralnevan.__private.getSession().getCurrentUser().getNickname());

        // ann already exists, so this registration fails with 409 and ann's stored email stays
        // a@x.
        Ralnevan.__private.registerUser("ann", "pw3", "d@x", 0, (s, e) -> reply.set(s, e));
        final Object[] taken = reply.await();
        assertEquals(SimpleAPIStatus.error, taken[0]);
        assertEquals(409, code(taken[1]));
        assertEquals("a@x", game.user("ann").optString("email"));
    }

    @Test
    public void requestsAPasswordReset() throws Exception {
        final Answer reply = new Answer();
        Ralnevan.__private.requestPasswordReset("a@x", (s, e) -> reply.set(s, e));
        assertEquals(SimpleAPIStatus.success, reply.await()[0]);
        // The server records each reset request's address in password_resets; a@x is the first.
        assertEquals("a@x", game.server.data.getJSONArray("password_resets").getString(0));

        Ralnevan.__private.requestPasswordReset("nobody@x", (s, e) -> reply.set(s, e));
        // An address that no user has gets 404.
        assertEquals(404, code(reply.await()[1]));
    }

    @Test
    public void checksGamerTagsAndEmailAddresses() throws Exception {
        final Answer reply = new Answer();
        Ralnevan.__private.checkGamertagAvailable("ann", (s, e, tags) -> reply.set(s, e, tags));
        final Object[] taken = reply.await();
        assertEquals(SimpleAPIStatus.error, taken[0]);
        assertEquals(ErrorMap.LOGINREG_NAME_TAKEN.getCode(), code(taken[1]));
        // A taken name comes back with three suggestions built by appending 1, 2 and 3 to it.
        assertEquals(Arrays.asList("ann1", "ann2", "ann3"), taken[2]);
        Ralnevan.__private.checkGamertagAvailable("zed", (s, e, tags) -> reply.set(s, e, tags));
        assertEquals(SimpleAPIStatus.success, reply.await()[0]);

        Ralnevan.__private.checkEmailAvailable("a@x", (s, e) -> reply.set(s, e));
        assertEquals(SimpleAPIStatus.error, reply.await()[0]);
        Ralnevan.__private.checkEmailAvailable("new@x", (s, e) -> reply.set(s, e));
        assertEquals(SimpleAPIStatus.success, reply.await()[0]);
    }

    @Test
    public void logsOutAndForgetsTheSession() throws Exception {
        game.signIn("ann", "pw");
        final Answer reply = new Answer();
        Service.executeLogout((s, e) -> reply.set(s, e));
        assertEquals(SimpleAPIStatus.success, reply.await()[0]);
        assertFalse(Ralnevan.__private.isSessionReady());
        // Logout also sends a DELETE on the session path; this waits until the server has it.
        TestGame.idleUntil(() -> game.server.received.stream().anyMatch(
                r -> r.optString("method").equals("DELETE") && r.optString("path").equals("session")));

        // The kept token is gone: nothing to resume, and user calls are refused before any request.
        Ralnevan.__private.loginWithExistingSession(new com.ralnevan.ww.android.social.SessionAuthenticator.AuthCallback() {
            public void onComplete(com.ralnevan.us.android.data.SessionData d, com.ralnevan.ww.android.network.util.Credentials c,
                    org.apache.http.client.CookieStore s) { reply.set("resumed"); }
            public void onError(Error error) { reply.set(error); }
            public void onCancel() { reply.set("cancel"); }
        });
        // With no kept token the resume ends in onError, whose Error is the only recorded
        // argument.
        assertEquals(ErrorMap.NO_AUTH_TOKEN.getCode(), code(reply.await()[0]));
        Auth.authorizeToken("tok", (s, e, verifier) -> reply.set(s, e, verifier));
        // Without a session the token call is refused with an invalid-session error.
        assertEquals(ErrorMap.COMMON_APIINVALID_SESSION.getCode(), code(reply.await()[1]));
    }

    @Test
    public void authorizesATokenForTheGame() throws Exception {
        game.signIn("ann", "pw");
        final Answer reply = new Answer();
        Ralnevan.__private.authorizeToken("tok", (s, e, verifier) -> reply.set(s, e, verifier));
        final Object[] done = reply.await();
        assertEquals(SimpleAPIStatus.success, done[0]);
        // The verifier handed back is the one the server stored for tok under authorized.
        assertEquals(game.server.data.getJSONObject("authorized").getString("tok"), done[2]);

        // An empty token is refused as an invalid argument.
        Auth.authorizeToken("", (s, e, verifier) -> reply.set(s, e, verifier));
        assertEquals(ErrorMap.COMMON_APIMETHOD_INVALID_ARGUMENT.getCode(), code(reply.await()[1]));
    }

    @Test
    public void afterEverySignInTheRegisteredCallbacksRun() throws Exception {
        game.signIn("ann", "pw");
        // C2DM hands over the device token: it goes to the signed-in user.
        new C2DMBaseReceiver().onReceive(game.activity,
                new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "device-1"));
        // The registration reaches the server as ann's device_token, so this waits until that
        // field reads device-1.
        TestGame.idleUntil(() -> "device-1".equals(game.user("ann").optString("device_token")));

        // Removed so that the later wait proves the token was sent again.
        game.user("ann").remove("device_token");
        // An event reported while the server could not be reached is kept.
        final ServerSocket closed = new ServerSocket(0);
        closed.close();
        System.setProperty(ServerMode.HOST_PROPERTY, "127.0.0.1:" + closed.getLocalPort());
        Ralnevan.__private.reportEvent("keptEvent");
        // The event that could not be sent is written to this file.
        TestGame.idleUntil(game.activity.getFileStreamPath("ralnevan_failed_events")::exists);
        System.setProperty(ServerMode.HOST_PROPERTY, game.server.host());
        // Requests received from this index on belong to the coming sign-in.
        final int before = game.server.received.size();
        // Signs in again with the server reachable, which should resend the device token and the
        // kept event.
        game.signIn("ann", "pw");

        // The session is filled (the token signs user calls), the device token is sent again, failed events
        // are sent again, and the messages are fetched and queued.
        TestGame.idleUntil(() -> "device-1".equals(game.user("ann").optString("device_token"))
                && game.events().contains("keptEvent") && game.server.received.subList(before, game.server.received.size())
                .stream().anyMatch(r -> r.optString("path").equals("messages")));
        assertEquals("7", Ralnevan.__private.getSession().getCurrentUser().getId());
        final List<String> titles = new ArrayList<String>();
        for (QueuedMessage message : MessageQueueController.getInstance().getMessageQueue()) {
            titles.add(message.getTitle());
        }
        // Both sources end up in the queue: "Hi" from system_messages and "News" from the system
        // message in messages.
        assertTrue(titles.toString(), titles.containsAll(Arrays.asList("Hi", "News")));
        // The analytics user is set: later events are about ann.
        Ralnevan.__private.reportEvent("afterSignIn");
        TestGame.idleUntil(() -> game.events().contains("afterSignIn"));
        final JSONArray events = game.server.data.getJSONArray("analytics");
        // The newest analytics event carries user_id 7, ann's id.
        assertEquals(7, events.getJSONObject(events.length() - 1).getInt("user_id"));

        // A write of the kept events that was cut off leaves the file empty: the next sign-in still goes through,
        // and its retry finds no events in it and clears it.
        game.activity.openFileOutput("ralnevan_failed_events", 0).close();
        assertEquals("7", game.signIn("ann", "pw").getId());
        // The file is deleted once the retry finds nothing in it to send.
        TestGame.idleUntil(() -> !game.activity.getFileStreamPath("ralnevan_failed_events").exists());
    }
}
