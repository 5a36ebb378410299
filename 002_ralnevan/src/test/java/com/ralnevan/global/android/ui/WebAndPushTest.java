package com.ralnevan.global.android.ui;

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
import android.view.View;
import android.view.ViewGroup;

import com.ralnevan.global.android.TestGame;
import com.ralnevan.stubs.server.RalnevanServer;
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

import java.net.URLEncoder;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Jobs 43, 44 and 45: the player inviter, a message shown for a page, the web window and its page bridge; 60: a push
 * received, shown and opened; 62: the missing Google account notice.
 */
@RunWith(RobolectricTestRunner.class)
public class WebAndPushTest {
    private static TestGame game;

    /** The page sends one bridge message, as its script does: its callback id "cb" goes last. */
    private static void send(final RalnevanWebView page, final String call, final Object... params) throws Exception {
        final String[] name = call.split("_");
        final JSONObject message = new JSONObject().put("interface", name[0]).put("method", name[1])
                .put("parameterValues", new JSONArray(params).put("cb")).put("functions", new JSONArray().put(params.length));
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page,
                "mbg-bridge:" + URLEncoder.encode("///" + new JSONArray().put(message), "UTF-8"));
    }

    /** The web view in a view tree, or null. */
    private static RalnevanWebView find(final View view) {
        RalnevanWebView found = view instanceof RalnevanWebView ? (RalnevanWebView) view : null;
        for (int i = 0; found == null && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            found = find(((ViewGroup) view).getChildAt(i));
        }
        return found;
    }

    private static TestGame game() throws Exception {
        if (game == null) {
            game = TestGame.start("'users': [{'id': '7', 'nickname': 'ann', 'password': 'pw', 'email': 'a@x'}]");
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
        final Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        final AtomicReference<String> result = new AtomicReference<String>();
        Service.openPlayerInviter(screen, (status, error) -> result.set(status + " " + error));
        final Activity host = Robolectric.buildActivity(RalnevanWebViewActivity.class, shadowOf(screen).getNextStartedActivity()).setup().get();
        Dialog window = null;
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            window = find(shown.getWindow().getDecorView()) != null ? shown : window;
        }
        final Dialog dialog = window;
        final RalnevanWebView page = find(dialog.getWindow().getDecorView());
        // The inviter's first page loads; it tells the window when its document is ready.
        RalnevanServer.idleUntil(() -> shadowOf(page).getLastLoadedUrl() != null);
        assertTrue(shadowOf(page).getLastLoadedUrl().contains("/pages/player_inviter_facebook.html"));
        send(page, "JSUIWindow_documentLoaded");
        assertTrue(dialog.isShowing());

        // The page asks the SDK for the player; the answer carries the callback id.
        send(page, "People_getCurrentUser");
        RalnevanServer.idleUntil(() -> shadowOf(page).getLastLoadedUrl().startsWith("javascript:Router.incomingMessages("));
        final JSONObject answer = new JSONArray(shadowOf(page).getLastLoadedUrl().replaceFirst("^javascript:Router.incomingMessages\\((.*)\\);$", "$1")).getJSONObject(0);
        assertEquals("cb", answer.getString("callback"));
        assertEquals("ann", answer.getJSONArray("parameterValues").getJSONObject(2).getString("nickname"));
        // A message the page shows.
        send(page, "SocialService_showToast", "Invite sent");
        assertEquals("Invite sent", ShadowToast.getTextOfLatestToast());
        // The page presents its other page, then quits: the game goes to the back and the caller hears of it.
        send(page, "JSUIWindow_presentPageWithKey", "RalnevanPlayerInviter");
        RalnevanServer.idleUntil(() -> shadowOf(page).getLastLoadedUrl().contains("/pages/player_inviter_ralnevan.html"));
        send(page, "JSUIWindow_quitApplication");
        RalnevanServer.idleUntil(() -> result.get() != null);
        assertEquals("success null", result.get());
        assertTrue(host.isFinishing());
    }

    @Test
    public void pushIsRegisteredShownAndOpensTheGame() throws Exception {
        game();
        final android.app.Application app = RuntimeEnvironment.getApplication();
        // Google's service hands the device its token; the SDK passes it on to the server.
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "token-1"));
        RalnevanServer.idleUntil(() -> "token-1".equals(game.server.data.optJSONArray("users").optJSONObject(0).optString("device_token")));

        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("id", "5")
                .putExtra("message", "Your+turn%21").putExtra("collapseKey", "turns"));
        shadowOf(Looper.getMainLooper()).idle();
        final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        final Notification shown = shadowOf(notifications).getNotification("turns", 1);
        assertEquals("Your turn!", shown.tickerText.toString());
        // The platform (unlike Robolectric) shows a notification with no channel only to an app targeting below 26.
        assertTrue(shown.getChannelId() != null || app.getApplicationInfo().targetSdkVersion < 26);

        // The player taps it: the game opens with the push's extras, and the server hears of it.
        final ComponentName gameScreen = new ComponentName(app, GameActivity.class);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(gameScreen);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(gameScreen,
                new IntentFilter(Intent.ACTION_MAIN) {{ addCategory(Intent.CATEGORY_LAUNCHER); }});
        final Activity tapped = Robolectric.buildActivity(NotificationActivity.class, shadowOf(shown.contentIntent).getSavedIntent()).setup().get();
        final Intent opened = shadowOf(tapped).getNextStartedActivity();
        assertEquals(gameScreen, opened.getComponent());
        assertEquals("Your+turn%21", opened.getStringExtra("message"));
        assertTrue(tapped.isFinishing());
        RalnevanServer.idleUntil(() -> game.events().contains("NOTIFICATIONOPEN"));
    }

    @Test
    public void missingGoogleAccountIsNoted() throws Exception {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.google.android.gsf.LOGIN_ACCOUNTS_MISSING"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("No Google account has been set up on this device. Can't register for notifications",
                ShadowLog.getLogsForTag("AndroidIntentReceiver").get(0).msg);
    }
}
