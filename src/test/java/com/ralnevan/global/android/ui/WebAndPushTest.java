/*
 * Robolectric tests that check three parts of the SDK against a shared TestGame: the player
 * inviter's web window and its JavaScript bridge, a push message turned into a notification that
 * opens the game, and the notice logged when the device has no Google account. The game is built
 * once by game() and signed in as ann, so the inviter and push tests call it first. The inviter
 * test finds the RalnevanWebView inside the shown dialog, then uses TestGame.send to act as the
 * page and checks the SDK's replies. The push test broadcasts receive intents, reads the posted
 * notification and replays its content intent into NotificationActivity.
 */
package com.ralnevan.global.android.ui;

import static com.ralnevan.global.android.TestGame.find;
import static com.ralnevan.global.android.TestGame.send;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.ralnevan.global.android.TestGame;
import com.ralnevan.ww.android.social.Service;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Jobs 43, 44 and 45: the player inviter, a message shown for a page, the web window and its page bridge; 60: a push
 * received, shown and opened; 62: the missing Google account notice.
 */
@RunWith(RobolectricTestRunner.class)
public class WebAndPushTest {
    private static TestGame game;

    /**
     * The first call starts the game with users 7 (ann, with a password and email) and 8 (bob,
     * nickname only), then signs in as ann; later calls return the same instance. Bob's id 8 is
     * the invite target below.
     */
    private static TestGame game() throws Exception {
        if (game == null) {
            game = TestGame.start("'users': [{'id': '7', 'nickname': 'ann', 'password': 'pw', 'email': 'a@x'}, {'id': '8', 'nickname': 'bob'}]");
            game.signIn("ann", "pw");
        }
        return game;
    }

    /** The game's own first screen, which the platform opens from the home screen. */
    public static class GameActivity extends Activity {
    }

    @Test
    public void playerInviterPageCallsTheSdkAndControlsItsWindow() throws Exception {
        game();
        // A bare activity acts as the game's screen. openPlayerInviter starts the web view
        // activity from it, and the next line reads that intent back with getNextStartedActivity.
        final Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        final AtomicReference<String> result = new AtomicReference<String>();
        Service.openPlayerInviter(screen, (status, error) -> result.set(status + " " + error));
        // Robolectric records started activities but never launches them, so
        // RalnevanWebViewActivity is built from the recorded intent; setup takes it through
        // create, start and resume so it shows its dialog.
        final Activity host = Robolectric.buildActivity(RalnevanWebViewActivity.class, shadowOf(screen).getNextStartedActivity()).setup().get();
        Dialog window = null;
        // find returns null for a decor view that holds no RalnevanWebView, so the loop keeps the
        // last shown dialog that does hold one.
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            window = find(shown.getWindow().getDecorView()) != null ? shown : window;
        }
        final Dialog dialog = window;
        final RalnevanWebView page = find(dialog.getWindow().getDecorView());
        // The inviter's first page loads; it tells the window when its document is ready.
        TestGame.idleUntil(() -> shadowOf(page).getLastLoadedUrl() != null);
        assertTrue(shadowOf(page).getLastLoadedUrl().contains("/pages/player_inviter_facebook.html"));
        send(page, "JSUIWindow_documentLoaded", false);
        assertTrue(dialog.isShowing());

        // The page asks the SDK for the player; the answer carries the callback id.
        final JSONObject answer = new JSONArray(send(page, "People_getCurrentUser", true).replaceFirst("^javascript:Router.incomingMessages\\((.*)\\);$", "$1")).getJSONObject(0);
        // The reply is a javascript: URL calling Router.incomingMessages with a JSON array; the
        // regex above strips that wrapper. The first message carries the callback id and the
        // parameter values, the third of which is the user object.
        assertEquals("cb", answer.getString("callback"));
        assertEquals("ann", answer.getJSONArray("parameterValues").getJSONObject(2).getString("nickname"));
        // A message the page shows.
        send(page, "SocialService_showToast", false, "Invite sent");
        assertEquals("Invite sent", ShadowToast.getTextOfLatestToast());
        // An invite to a user by id.
        assertTrue(send(page, "People_sendFriendInviteToUserIfPossible", true, "8").contains("[0, null]"));
        assertEquals("8", game.server.data.getJSONArray("invites").getJSONObject(0).getString("user_id"));
        // The page presents its other page, then quits: the game goes to the back and the caller hears of it.
        send(page, "JSUIWindow_presentPageWithKey", false, "RalnevanPlayerInviter");
        // The new key loads a second page into the same web view, so the wait ends when the last
        // loaded URL changes to it.
        TestGame.idleUntil(() -> shadowOf(page).getLastLoadedUrl().contains("/pages/player_inviter_ralnevan.html"));
        send(page, "JSUIWindow_quitApplication", false);
        // The caller's callback runs asynchronously after the quit, reporting status success and a
        // null error.
        TestGame.idleUntil(() -> result.get() != null);
        assertEquals("success null", result.get());
        assertTrue(host.isFinishing());
    }

    @Test
    public void pushIsShownAndOpensTheGame() throws Exception {
        game();
        final android.app.Application app = RuntimeEnvironment.getApplication();
        // Each receive intent carries an id, a URL-encoded message and a collapse key. The
        // collapse key becomes the notification's tag, so the two pushes sit under separate tags
        // and the lookup below finds the first one by "turns".
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("id", "5")
                .putExtra("message", "Your+turn%21").putExtra("collapseKey", "turns"));
        // A push under another tag leaves the first one's extras as they were.
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("id", "6")
                .putExtra("message", "A+gift%21").putExtra("collapseKey", "gifts"));
        // Broadcast receivers run on the main looper, so it is idled before any notification is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        final Notification shown = shadowOf(notifications).getNotification("turns", 1);
        // The ticker shows the decoded message: "Your+turn%21" becomes "Your turn!". The intent
        // opened on a tap still carries the raw encoded extra.
        assertEquals("Your turn!", shown.tickerText.toString());
        // The platform (unlike Robolectric) shows a notification with no channel only to an app targeting below 26.
        assertTrue(shown.getChannelId() != null || app.getApplicationInfo().targetSdkVersion < 26);

        // The player taps it: the game opens with the push's extras, and the server hears of it.
        final ComponentName gameScreen = new ComponentName(app, GameActivity.class);
        // The SDK opens the game through the package's launcher activity, so GameActivity is
        // registered with a MAIN/LAUNCHER filter before the tap is replayed.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(gameScreen);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(gameScreen,
                new IntentFilter(Intent.ACTION_MAIN) {{ addCategory(Intent.CATEGORY_LAUNCHER); }});
        // The pending intent's saved intent is built into NotificationActivity, as the system
        // would do on a tap. That activity starts the launcher screen with the push's extras and
        // then finishes.
        final Activity tapped = Robolectric.buildActivity(NotificationActivity.class, shadowOf(shown.contentIntent).getSavedIntent()).setup().get();
        final Intent opened = shadowOf(tapped).getNextStartedActivity();
        assertEquals(gameScreen, opened.getComponent());
        assertEquals("Your+turn%21", opened.getStringExtra("message"));
        assertTrue(tapped.isFinishing());
        // The open is reported to the server in the background, so the test polls the game's
        // events until NOTIFICATIONOPEN appears.
        TestGame.idleUntil(() -> game.events().contains("NOTIFICATIONOPEN"));
    }

    @Test
    public void missingGoogleAccountIsNoted() throws Exception {
        // This test does not call game(). The broadcast alone must reach the SDK's receiver, which
        // logs its message under the tag AndroidIntentReceiver.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.google.android.gsf.LOGIN_ACCOUNTS_MISSING"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("No Google account has been set up on this device. Can't register for notifications",
                ShadowLog.getLogsForTag("AndroidIntentReceiver").get(0).msg);
    }
}
