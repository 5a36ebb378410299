package com.ralnevan.global.android;

import android.app.Activity;

import com.ralnevan.global.android.data.User;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.social.util.IRalnevanHttpResponseHandler.OnLoginResponseHandler;
import com.ralnevan.stubs.server.RalnevanServer;

import org.robolectric.Robolectric;

import java.util.concurrent.atomic.AtomicReference;

/**
 * The host's part in the job tests: starts the server stand-in from a seed, points every ServerMode
 * host at it and starts the SDK from a game activity, as a game does. The SDK keeps its state in
 * statics, so each test class (one JVM each, see pom.xml) starts one game.
 */
public final class TestGame {
    public static final String GAME = "'game': {'consumer_key': 'key', 'consumer_secret': 'secret', 'app_key': 'app'}";

    public final RalnevanServer server;
    public final Activity activity;

    private TestGame(final RalnevanServer server, final Activity activity) {
        this.server = server;
        this.activity = activity;
    }

    /** Starts the stand-in with the game and the given seed entries (JSON members, may be empty), then the SDK. */
    public static TestGame start(final String seed) throws Exception {
        final RalnevanServer server = new RalnevanServer("{" + GAME + (seed.isEmpty() ? "" : ", " + seed) + "}").start();
        System.setProperty(ServerMode.HOST_PROPERTY, server.host());
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Ralnevan.getInstance().initialize(activity, ServerMode.SANDBOX, "app", "1.0", "key", "secret");
        return new TestGame(server, activity);
    }

    /** Signs in through the SDK's own login call; returns the user, or throws the error. */
    public User signIn(final String nickname, final String password) throws Exception {
        final AtomicReference<Object> result = new AtomicReference<Object>();
        Ralnevan.__private.loginWithUsernameAndPassword(nickname, password, new OnLoginResponseHandler() {
            public void onComplete(final User user) { result.set(user); }
            public void onError(final Error error) { result.set(error); }
            public void onCancel() { result.set("cancel"); }
        });
        RalnevanServer.idleUntil(() -> result.get() != null);
        if (result.get() instanceof Error) {
            throw (Error) result.get();
        }
        return (User) result.get();
    }

    /** The names of the analytics events the server received, in order. */
    public java.util.List<String> events() {
        final java.util.List<String> names = new java.util.ArrayList<String>();
        final org.json.JSONArray all = server.data.optJSONArray("analytics");
        for (int i = 0; all != null && i < all.length(); i++) {
            names.add(all.optJSONObject(i).optString("name"));
        }
        return names;
    }
}
