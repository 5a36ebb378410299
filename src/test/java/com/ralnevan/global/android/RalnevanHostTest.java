/*
 * Checks how the SDK behaves inside a host app: lifecycle calls reaching analytics, SDK windows
 * shown in a registered game activity, the JavaScript bridge of its web pages, and the login page
 * flow. Each test drives Robolectric activities and finds the newest RalnevanWebView through
 * page(). It plays the page's side by sending bridge messages with TestGame.send and reads
 * callbacks through an Answer. The game is started once with ann as its only user. Tests that need
 * the login page sign out first, so a saved session does not skip it.
 */
package com.ralnevan.global.android;

import static com.ralnevan.global.android.TestGame.find;
import static com.ralnevan.global.android.TestGame.send;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.facebook.android.Facebook;
import com.ralnevan.global.android.activity.RalnevanListActivity;
import com.ralnevan.global.android.lang.CancelableAPIStatus;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.social.common.Service;
import com.ralnevan.global.android.ui.ActivityLifeCycleEmitter;
import com.ralnevan.global.android.ui.RalnevanWebView;
import com.ralnevan.global.android.ui.RalnevanWebViewActivity;
import com.ralnevan.global.android.ui.RalnevanWebViewActivityShard.PresentationStyle;
import com.ralnevan.global.android.webhelpers.WebviewUrlBuilder;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/** Jobs 2, 4 and 5: the game's lifecycle, SDK screens in the game's activity, and the login web page. */
@RunWith(RobolectricTestRunner.class)
public class RalnevanHostTest {
    /** A game's own activity. */
    public static class GameActivity extends android.support.v4.app.FragmentActivity {
    }

    private static TestGame game;

    @Before
    public void start() throws Exception {
        // Clears any Facebook account that another test class set.
        Facebook.setAccount(null);
        if (game == null) {
            game = TestGame.start("'users': [{'id': '7', 'nickname': 'ann', 'password': 'pw', 'email': 'a@x'}]");
            // Starting the game sends three events of its own; waiting for them keeps them out of
            // the counts that later tests take.
            TestGame.idleUntil(() -> game.events().size() == 3); // the boot events
        }
    }

    /** Signs out, so that no saved session skips the login page. */
    private static void signOut() throws Exception {
        final Answer reply = new Answer();
        // Only the status is recorded; awaiting it makes sure the logout is done before the test
        // goes on.
        Service.executeLogout((s, e) -> reply.set(s));
        reply.await();
    }

    /** The newest web page the SDK shows, once it has loaded its URL. */
    private static RalnevanWebView page() throws Exception {
        // A one-slot array, because the lambda below cannot assign a local variable.
        final RalnevanWebView[] view = new RalnevanWebView[1];
        TestGame.idleUntil(() -> {
            final List<Dialog> dialogs = new ArrayList<Dialog>(ShadowDialog.getShownDialogs());
            // Reversed so the newest dialog is searched first; once a view is found it is kept, so
            // an older dialog's view never replaces it.
            Collections.reverse(dialogs);
            for (Dialog dialog : dialogs) {
                view[0] = view[0] != null ? view[0] : find(dialog.getWindow().getDecorView());
            }
            // Finding the view is not enough: it must also have started loading a URL before it is
            // returned.
            return view[0] != null && shadowOf(view[0]).getLastLoadedUrl() != null;
        });
        return view[0];
    }

    @Test
    public void lifecycleReachesAnalytics() throws Exception {
        // Only analytics events recorded after this index count.
        final int from = game.events().size();
        final Ralnevan sdk = Ralnevan.getInstance();
        sdk.onPause();
        sdk.onStop();
        sdk.onRestart();
        sdk.onResume();
        sdk.onDestroy();
        Robolectric.buildActivity(RalnevanListActivity.class).setup().pause();
        // newAnalyticsActivity gives a separate session named Shop, so its start is reported as
        // "Shop ACTIVITYSTART".
        sdk.newAnalyticsActivity("Shop").onStart();

        // In the order the calls were made; the events travel on their own, so compared as sorted lists.
        final List<String> expected = new ArrayList<String>(Arrays.asList("Game ACTIVITYPAUSE", "Game ACTIVITYSTOP",
                "Game ACTIVITYSTART", "Game ACTIVITYRESUME", "Game ACTIVITYSTOP", "Game ACTIVITYRESUME",
                "Game ACTIVITYPAUSE", "Shop ACTIVITYSTART"));
        final List<String> got = new ArrayList<String>();
        TestGame.idleUntil(() -> {
            got.clear();
            final JSONArray events = game.server.data.optJSONArray("analytics");
            for (int i = from; i < events.length(); i++) {
                final JSONObject event = events.optJSONObject(i);
                if (event.optString("name").startsWith("ACTIVITY")) {
                    // Each entry is the session followed by the event name, for example "Game
                    // ACTIVITYPAUSE"; events whose names do not start with ACTIVITY are skipped.
                    got.add(event.optString("session") + " " + event.optString("name"));
                }
            }
            // Waits until at least all eight expected events have arrived; any extra one would
            // make the comparison fail.
            return got.size() >= expected.size();
        });
        // Sorting both lists drops the arrival order, which the separate sending does not keep,
        // while still counting repeats such as the two STOP events.
        Collections.sort(expected);
        Collections.sort(got);
        assertEquals(expected, got);
    }

    @Test
    public void sdkScreensRunInsideTheGamesActivity() throws Exception {
        signOut();
        final Activity host = Robolectric.buildActivity(GameActivity.class).setup().get();
        final ActivityLifeCycleEmitter emitter = Ralnevan.registerAsUIHostingActivity(host);
        // Registering the same activity again returns the emitter it already has.
        assertSame(emitter, Ralnevan.registerAsUIHostingActivity(host));

        final Answer reply = new Answer();
        Service.executeLogin(host, (s, e) -> reply.set(s, e));
        final RalnevanWebView view = page();
        // The login window opens inside the host: no new activity is started, and the view belongs
        // to the host.
        assertNull(shadowOf(host).getNextStartedActivity());
        assertSame(host, view.getActivity());
        send(view, "JSUIWindow_documentLoaded", false);
        // The page ends with an error that names no code.
        send(view, "JSUIWindow_dismissAndReturnArrayToNative", false, new JSONArray().put("1"));
        final Object[] failed = reply.await();
        assertEquals(CancelableAPIStatus.error, failed[0]);
        assertEquals(-1, ((Error) failed[1]).getCode());
    }

    @Test
    public void bridgeTakesOnlyReadableMessagesFromTheSdksOwnPages() throws Exception {
        signOut();
        final Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        final Answer reply = new Answer();
        Service.openLoginDialog(screen, (Service.IOpenLoginDialogCallback) (s, e, u) -> reply.set(s, e, u));
        // The web view activity is built from the intent the login dialog started from screen.
        Robolectric.buildActivity(RalnevanWebViewActivity.class, shadowOf(screen).getNextStartedActivity()).setup();
        final RalnevanWebView view = page();
        final String sdkPage = shadowOf(view).getLastLoadedUrl();
        send(view, "JSUIWindow_documentLoaded", false);
        // The player follows a link to another site, whose bridge messages reach nothing.
        shadowOf(view).pushEntryToHistory("http://other.example/page.html");
        send(view, "SocialService_showToast", false, "Hello from elsewhere");
        assertNotEquals("Hello from elsewhere", ShadowToast.getTextOfLatestToast());
        // Back on the SDK's page, a bridge URL with no messages is dropped and the page goes on.
        shadowOf(view).pushEntryToHistory(sdkPage);
        // A bridge URL with no messages is still taken over by the client, so the view does not
        // try to load it.
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "mbg-bridge:"));
        send(view, "JSUIWindow_dismissWindow", false);
        // The SDK's page is current again, so its dismiss message gets through and the caller sees
        // cancel.
        assertEquals(CancelableAPIStatus.cancel, reply.await()[0]);
    }

    @Test
    public void loginPageOpensUnlessASessionIsSavedAndItsResultReachesTheCaller() throws Exception {
        signOut();
        final Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        final Answer reply = new Answer();
        // Dismissed by the player.
        Service.openLoginDialog(screen, (Service.IOpenLoginDialogCallback) (s, e, u) -> reply.set(s, e, u));
        final Intent launch = shadowOf(screen).getNextStartedActivity();
        // Without a saved session, the login dialog starts RalnevanWebViewActivity rather than
        // calling back.
        assertEquals(RalnevanWebViewActivity.class.getName(), launch.getComponent().getClassName());
        Robolectric.buildActivity(RalnevanWebViewActivity.class, launch).setup();
        RalnevanWebView view = page();
        assertTrue(shadowOf(view).getLastLoadedUrl().contains("/pages/registration.html"));
        // Waits until the page's own request has reached the server.
        TestGame.idleUntil(() -> game.server.received.stream().anyMatch(r -> r.optString("path").endsWith("pages/registration.html")));
        // One login flow at a time: another login or a logout meanwhile is refused.
        Service.executeLogin(screen, (s, e) -> reply.set(s, e));
        assertEquals(ErrorMap.LOGINREG_ALREADY_IN_FLIGHT.getCode(), ((Error) reply.await()[1]).getCode());
        Service.executeLogout((s, e) -> reply.set(s, e));
        assertEquals(ErrorMap.LOGINREG_ALREADY_IN_FLIGHT.getCode(), ((Error) reply.await()[1]).getCode());
        send(view, "JSUIWindow_documentLoaded", false);
        send(view, "JSUIWindow_dismissWindow", false);
        // Dismissing the window ends the flow with cancel, which clears the way for the next
        // login.
        assertEquals(CancelableAPIStatus.cancel, reply.await()[0]);

        // The page's own calls go through the bridge; the page ends with an error and its code.
        Service.executeLogin(screen, (s, e) -> reply.set(s, e));
        Robolectric.buildActivity(RalnevanWebViewActivity.class, shadowOf(screen).getNextStartedActivity()).setup();
        view = page();
        send(view, "JSUIWindow_documentLoaded", false);
        // The page's check of a taken name returns the suggestions, among them ann1.
        assertTrue(send(view, "Auth_testRemoteGamername", true, "ann").contains("ann1"));
        // "[0, null]" is how a successful reply reads: status 0 and no error.
        assertTrue(send(view, "Auth_testRemoteEmailAddress", true, "new@x").contains("[0, null]"));
        assertTrue(send(view, "Auth_forgotPasswordForEmail", true, "a@x").contains("[0, null]"));
        assertTrue(send(view, "Auth_loginWithUsernameAndPassword", true, "ann", "wrong").contains("403"));
        // The array gives status 1, code 403 and a message, so the caller gets an error with code
        // 403.
        send(view, "JSUIWindow_dismissAndReturnArrayToNative", false, new JSONArray().put("1").put("403").put("wrong password"));
        final Object[] failed = reply.await();
        assertEquals(CancelableAPIStatus.error, failed[0]);
        assertEquals(403, ((Error) failed[1]).getCode());

        // With the metrics on the page's address; signed in on the page, it ends with success.
        Service.__private.executeLoginWithLists(screen, Arrays.asList("from"), Arrays.asList("menu"), (s, e) -> reply.set(s, e));
        Robolectric.buildActivity(RalnevanWebViewActivity.class, shadowOf(screen).getNextStartedActivity()).setup();
        view = page();
        assertTrue(shadowOf(view).getLastLoadedUrl().contains("registration.html?from=menu"));
        send(view, "JSUIWindow_documentLoaded", false);
        assertTrue(send(view, "Auth_loginWithUsernameAndPassword", true, "ann", "pw").contains("[0, null]"));
        // "0" as the only element ends the page with success.
        send(view, "JSUIWindow_dismissAndReturnArrayToNative", false, new JSONArray().put("0"));
        assertEquals(CancelableAPIStatus.success, reply.await()[0]);

        // Now a saved session skips the page.
        Service.openLoginDialog(screen, (Service.IOpenLoginDialogCallback) (s, e, u) -> reply.set(s, e, u));
        // With ann's session saved, the dialog calls back at once with the user and starts no
        // activity.
        final Object[] resumed = reply.await();
        assertEquals("ann", ((com.ralnevan.global.android.data.User) resumed[2]).getNickname());
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void aWindowClosedInTheGamesActivityLeavesTheLifecycleToTheOneOpenedAfterIt() throws Exception {
        final Activity host = Robolectric.buildActivity(GameActivity.class).setup().get();
        final ActivityLifeCycleEmitter emitter = Ralnevan.registerAsUIHostingActivity(host);
        // Two pages under the keys a and b, each with its page URL from WebviewUrlBuilder.
        final HashMap<String, RalnevanWebView.Page> pages = new HashMap<String, RalnevanWebView.Page>();
        pages.put("a", new RalnevanWebView.Page(WebviewUrlBuilder.buildPageUrl("a.html")));
        pages.put("b", new RalnevanWebView.Page(WebviewUrlBuilder.buildPageUrl("b.html")));
        // Both windows open in the game's activity, the second above the first.
        RalnevanWebViewActivity.launch(host, "a", pages, PresentationStyle.FullScreen, "first");
        final RalnevanWebView first = page();
        RalnevanWebViewActivity.launch(host, "b", pages, PresentationStyle.FullScreen, "second");
        final RalnevanWebView second = page();
        // The first page fails to load, which closes its window; the game then goes to the back and returns.
        shadowOf(first).getWebViewClient().onReceivedError(first, -2, "Host lookup failed", shadowOf(first).getLastLoadedUrl());
        shadowOf(Looper.getMainLooper()).idle();
        emitter.onPause();
        // The emitter relays a pause and a resume, which must now reach only the second window.
        emitter.onResume();
        send(second, "JSUIWindow_documentLoaded", false);
        assertTrue(second.isShown());
        assertFalse(first.isShown());
        send(second, "JSUIWindow_dismissWindow", false);
        // Dismissing the second window hides it once the looper has run.
        TestGame.idleUntil(() -> !second.isShown());
    }

    @Test
    public void loginPageKeepsAnEncodedMetricAndATapBesideItDoesNotCloseIt() throws Exception {
        signOut();
        final Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        final Answer reply = new Answer();
        // The metric value is already percent-encoded.
        Service.__private.executeLoginWithLists(screen, Arrays.asList("from"), Arrays.asList("top%20menu"), (s, e) -> reply.set(s, e));
        Robolectric.buildActivity(RalnevanWebViewActivity.class, shadowOf(screen).getNextStartedActivity()).setup();
        final RalnevanWebView view = page();
        // The value appears as given, not encoded a second time.
        assertTrue(shadowOf(view).getLastLoadedUrl().contains("registration.html?from=top%20menu"));
        // performClick returns false when no click listener ran, so a tap on the area around the
        // page does nothing.
        assertFalse(((View) view.getParent()).performClick());
        send(view, "JSUIWindow_documentLoaded", false);
        send(view, "JSUIWindow_dismissWindow", false);
        assertEquals(CancelableAPIStatus.cancel, reply.await()[0]);
    }
}
