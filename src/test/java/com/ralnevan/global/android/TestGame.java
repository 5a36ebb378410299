/*
 * Shared helpers for the job tests. start seeds the server and initializes the SDK, and idleUntil
 * pumps the paused main looper until a condition holds. The other helpers sign in, read the
 * server's JSON, find the SDK's web view and drive its bridge, or watch balance broadcasts. Tests
 * both seed and inspect server state through server.data, the live JSON the server serves.
 * Anything that waits on an SDK callback goes through idleUntil, because work posted to the paused
 * main looper does not run on its own.
 */
package com.ralnevan.global.android;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;

import com.ralnevan.global.android.data.User;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.social.util.IRalnevanHttpResponseHandler.OnLoginResponseHandler;
import com.ralnevan.global.android.ui.RalnevanWebView;
import com.ralnevan.stubs.server.RalnevanServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;

import java.net.URLEncoder;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/**
 * The host's part in the job tests: starts the server stand-in from a seed, points every ServerMode
 * host at it and starts the SDK from a game activity, as a game does. The SDK keeps its state in
 * statics, so each test class (one JVM each, see pom.xml) starts one game.
 */
public final class TestGame {
    /**
     * A single-quoted JSON member spliced into every seed; its keys match the app key, consumer
     * key and secret that start passes to initialize.
     */
    public static final String GAME = "'game': {'consumer_key': 'key', 'consumer_secret': 'secret', 'app_key': 'app'}";

    public final RalnevanServer server;
    public final Activity activity;

    private TestGame(RalnevanServer server, Activity activity) {
        this.server = server;
        this.activity = activity;
    }

    /** Starts the stand-in with the game and the given seed entries (JSON members, may be empty), then the SDK. */
    public static TestGame start(String seed) throws Exception {
        // An empty seed adds nothing, so "" gives {GAME}, while "'users': [...]" gives {GAME,
        // 'users': [...]}.
        final RalnevanServer server = new RalnevanServer("{" + GAME + (seed.isEmpty() ? "" : ", " + seed) + "}").start();
        System.setProperty(ServerMode.HOST_PROPERTY, server.host());
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Initializes in SANDBOX mode with the same keys as GAME, from a freshly built plain
        // activity.
        Ralnevan.getInstance().initialize(activity, ServerMode.SANDBOX, "app", "1.0", "key", "secret");
        return new TestGame(server, activity);
    }

    /** Runs the main looper (paused under Robolectric) until done holds, for at most 10 seconds. */
    public static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // The deadline is 10000 ms from now; done is checked before each pump, so a condition that
        // already holds returns without idling.
        final long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // The short sleep gives other threads time to post their results, and idle then runs
            // whatever they posted to the main looper.
            Thread.sleep(10);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Signs in through the SDK's own login call; returns the user, or throws the error. */
    public User signIn(String nickname, String password) throws Exception {
        // Stays null until one of the handlers fires, which is what idleUntil waits for.
        final AtomicReference<Object> result = new AtomicReference<Object>();
        Ralnevan.__private.loginWithUsernameAndPassword(nickname, password, new OnLoginResponseHandler() {
            public void onComplete(User user) { result.set(user); }
            public void onError(Error error) { result.set(error); }
            public void onCancel() { result.set("cancel"); }
        });
        idleUntil(() -> result.get() != null);
        // An Error is rethrown so that a failed sign-in fails the calling test.
        if (result.get() instanceof Error) {
            throw (Error) result.get();
        }
        return (User) result.get();
    }

    /** The server's record of the user with this nickname, or null. */
    public JSONObject user(String nickname) {
        // Returns the first user with that nickname; the JSONObject is the one held in
        // server.data, so changing it changes what the server serves.
        final JSONArray users = server.data.optJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            if (users.optJSONObject(i).optString("nickname").equals(nickname)) {
                return users.optJSONObject(i);
            }
        }
        return null;
    }

    /** The web view in a view tree, or null. */
    public static RalnevanWebView find(View view) {
        // Depth-first search: the view itself if it matches, otherwise its children in order,
        // stopping at the first match.
        RalnevanWebView found = view instanceof RalnevanWebView ? (RalnevanWebView) view : null;
        for (int i = 0; found == null && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            found = find(((ViewGroup) view).getChildAt(i));
        }
        return found;
    }

    /** The page sends one bridge message, callback id "cb" last; with answer, waits for the answer. Returns the page's last URL. */
    public static String send(RalnevanWebView view, String call, boolean answer, Object... params)
            throws Exception {
        // call has the form X_y: X becomes the interface and y the method, and any further parts
        // are ignored.
        final String[] name = call.split("_");
        // parameterValues is params followed by the callback id "cb", and functions holds that
        // id's index, params.length; with two params, "cb" is at index 2 and functions is [2].
        final JSONObject message = new JSONObject().put("interface", name[0]).put("method", name[1])
                .put("parameterValues", new JSONArray(params).put("cb")).put("functions", new JSONArray().put(params.length));
        // From the page last loaded, else the one shown: on a device the view keeps its page's URL
        // while the SDK runs scripts in it (Robolectric's getUrl is the last loadUrl).
        final String loaded = Shadows.shadowOf(view).getLastLoadedUrl();
        // Puts the page URL into the shadow history, so the SDK sees the message as coming from
        // that page.
        Shadows.shadowOf(view).pushEntryToHistory(loaded.startsWith("javascript:") ? view.copyBackForwardList().getCurrentItem().getUrl() : loaded);
        // Delivers the message as a page would, as a navigation to an mbg-bridge URL whose query
        // is the URL-encoded JSON array of messages, which the SDK's WebViewClient handles.
        Shadows.shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view,
                "mbg-bridge://?" + URLEncoder.encode(new JSONArray().put(message).toString(), "UTF-8"));
        if (answer) {
            // The SDK answers by loading a URL containing "callback": "cb", so the wait ends once
            // the last loaded URL contains it.
            idleUntil(() -> Shadows.shadowOf(view).getLastLoadedUrl().contains("\"callback\": \"cb\""));
        }
        return Shadows.shadowOf(view).getLastLoadedUrl();
    }

    /** From now on holds the balance of the SDK's latest "BalanceMightBeUpdated" broadcast. */
    public static AtomicReference<Integer> balanceUpdates() {
        final AtomicReference<Integer> balance = new AtomicReference<Integer>();
        // Registered on the SDK's app context and never unregistered; a broadcast without a
        // balance extra stores -1.
        LocalBroadcastManager.getInstance(Ralnevan.__private.getAppContext()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                balance.set(intent.getIntExtra("balance", -1));
            }
        }, new IntentFilter("BalanceMightBeUpdated"));
        return balance;
    }

    /** The names of the analytics events the server received, in order. */
    public java.util.List<String> events() {
        final java.util.List<String> names = new java.util.ArrayList<String>();
        final org.json.JSONArray all = server.data.optJSONArray("analytics");
        // A missing analytics array gives an empty list rather than an error.
        for (int i = 0; all != null && i < all.length(); i++) {
            names.add(all.optJSONObject(i).optString("name"));
        }
        return names;
    }
}
