package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in for the Facebook sign-in service (not rebuilt), with only the members FacebookSession
 * calls. A test or the example gives it the account the user signs in with ({@link #setAccount});
 * with none, the user cancels the sign-in dialog. Everything lives in memory: a token is good from
 * the sign-in dialog that issues it until logout or revocation.
 */
public class Facebook {

    /** A Facebook user, as a test or the example gives it. */
    public static final class Account {
        public final String id, email, name, token;
        public String picture = "";
        /** As the profile shows it: MM/DD/YYYY, or MM/DD or YYYY when the user hides part of it; null: not shown. */
        public String birthday;
        public final List<Account> friends = new ArrayList<Account>();
        /** The posts on this account's wall, made through the feed dialog: its params plus "from". */
        public final List<Bundle> posts = new ArrayList<Bundle>();

        public Account(String id, String email, String name, String token) {
            this.id = id;
            this.email = email;
            this.name = name;
            this.token = token;
        }
    }

    static final String NOT_AUTHORIZED = "User has not authorized application.";
    static final String LOGGED_OUT = "The session is invalid because the user has logged out.";
    private static final long LIFETIME = 60L * 24 * 60 * 60 * 1000;

    private static Account account;
    /** Null while the account's session lasts; else why there is none. */
    private static String noSession = NOT_AUTHORIZED;
    private static final Set<String> granted = new HashSet<String>();

    private String accessToken;
    private long accessExpires;

    /**
     * Gives the account that signs in at the next sign-in dialog; null: the user cancels it. Any
     * session of the earlier account ends.
     */
    public static synchronized void setAccount(Account a) {
        account = a;
        end(NOT_AUTHORIZED);
    }

    /** Why the token opens no session; null if it opens the account's. */
    static synchronized String refusal(String token) {
        return account == null || !account.token.equals(token) ? "The token is not one this service issued." : noSession;
    }

    static synchronized Account user(String token) {
        return refusal(token) == null ? account : null;
    }

    static synchronized boolean granted(String permission) {
        return granted.contains(permission);
    }

    static synchronized void end(String why) {
        noSession = why;
        granted.clear();
    }

    /** The stand-in serves one app, the game's, so the id selects nothing. */
    public Facebook(String appId) {
    }

    public void setAccessToken(String token) {
        accessToken = token;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessExpires(long time) {
        accessExpires = time;
    }

    public long getAccessExpires() {
        return accessExpires;
    }

    /** Local only: a token that has not expired (0: no expiry). Requests find out whether it still opens a session. */
    public boolean isSessionValid() {
        return accessToken != null && (accessExpires == 0 || System.currentTimeMillis() < accessExpires);
    }

    /** Renews the token's lifetime while its session lasts, and gives the listener the new values. */
    public void extendAccessTokenIfNeeded(Context context, DialogListener listener) {
        // This returns nothing and calls the listener at once, without a request; the SDK's
        // version returns a boolean and refreshes through the Facebook app.
        if (user(accessToken) == null) {
            return;
        }
        accessExpires = System.currentTimeMillis() + LIFETIME;
        if (listener != null) {
            listener.onComplete(tokenValues());
        }
    }

    /**
     * The sign-in dialog: the given account signs in, granting the permissions, and this object
     * takes its token; with no account given the user cancels.
     */
    public void authorize(Activity activity, String[] permissions, int activityCode, DialogListener listener) {
        Account a;
        synchronized (Facebook.class) {
            a = account;
            if (a != null) {
                noSession = null;
                granted.addAll(Arrays.asList(permissions));
            }
        }
        if (a == null) {
            // The listener is called before authorize returns; in the SDK it is called later, once
            // the sign-in activity or web dialog has finished.
            listener.onCancel();
            return;
        }
        accessToken = a.token;
        accessExpires = System.currentTimeMillis() + LIFETIME;
        Bundle values = tokenValues();
        values.putString("code", UUID.randomUUID().toString());
        listener.onComplete(values);
    }

    /** The sign-in dialog answers within authorize (no sign-in app hands a result back), so nothing waits here. */
    public void authorizeCallback(int requestCode, int resultCode, Intent data) {
    }

    public void dialog(Context context, String action, DialogListener listener) {
        dialog(context, action, new Bundle(), listener);
    }

    /**
     * The "feed" dialog: the signed-in user posts the params on their own wall, or on the wall of
     * the friend named by "to". Without a session the user cancels.
     */
    public void dialog(Context context, String action, Bundle params, DialogListener listener) {
        // Only the feed dialog exists here; the SDK opens a web dialog for any action name.
        if (!"feed".equals(action)) {
            listener.onError(new DialogError("No dialog " + action));
            return;
        }
        Account me = user(accessToken);
        if (me == null) {
            listener.onCancel();
            return;
        }
        String to = params.getString("to");
        Account wall = to == null || to.equals(me.id) ? me : null;
        for (Account friend : me.friends) {
            if (friend.id.equals(to)) {
                wall = friend;
            }
        }
        if (wall == null) {
            listener.onFacebookError(new FacebookError("Not a friend: " + to));
            return;
        }
        Bundle post = new Bundle(params);
        post.putString("from", me.id);
        Bundle values = new Bundle();
        synchronized (wall.posts) {
            wall.posts.add(post);
            values.putString("post_id", wall.id + "_" + wall.posts.size());
        }
        listener.onComplete(values);
    }

    private Bundle tokenValues() {
        Bundle values = new Bundle();
        values.putString("access_token", accessToken);
        values.putString("expires_in", String.valueOf((accessExpires - System.currentTimeMillis()) / 1000));
        return values;
    }

    /** Told how a dialog ended. */
    public static interface DialogListener {
        void onComplete(Bundle values);

        void onFacebookError(FacebookError e);

        void onError(DialogError e);

        void onCancel();
    }
}
