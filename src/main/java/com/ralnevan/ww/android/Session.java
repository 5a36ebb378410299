/*
 * Every method is synchronized on the instance. As a result, update swaps the credentials, user
 * and cookie store as one step, and readers never see a mix of two sign-ins. The token store is
 * set apart from update and is kept across it.
 */
package com.ralnevan.ww.android;

import com.ralnevan.global.android.data.User;
import com.ralnevan.ww.android.network.util.Credentials;

import org.apache.http.client.CookieStore;

/**
 * The process's sign-in state: the credentials every request is made with, the signed-in user
 * (null until sign-in) and the cookie store the session cookie lives in.
 */
public class Session {

    /** Thrown when a user is saved as the current one while another is signed in. */
    public static class LoggedInWithADifferentUser extends Exception {
        private static final long serialVersionUID = 1L;
    }

    /** Where the sign-in keeps its tokens between runs; logout clears them. */
    public interface TokenStore {
        void clearTokens();
    }

    private Credentials credentials;
    private User user;
    private CookieStore cookieStore;
    private TokenStore tokenStore;

    /**
     * Any argument may be null. Passing nulls makes isValid false and getCurrentUser null until
     * the next update.
     */
    public synchronized void update(Credentials credentials, User user, CookieStore cookieStore) {
        this.credentials = credentials;
        this.user = user;
        this.cookieStore = cookieStore;
    }

    /** True when the credentials can sign requests; whether a user is signed in is getCurrentUser's. */
    public synchronized boolean isValid() {
        // All three conditions must hold: e.g. complete credentials with a null cookie store still
        // give false.
        return credentials != null && credentials.isComplete() && cookieStore != null;
    }

    public synchronized User getCurrentUser() {
        return user;
    }

    /** Replaces the signed-in user with a newer copy of the same account. */
    public synchronized void updateCurrentUser(User user) throws LoggedInWithADifferentUser {
        // Ids are compared with equals, so a new object for the same id passes. While no one is
        // signed in, every call throws.
        if (this.user == null || !this.user.getId().equals(user.getId())) {
            throw new LoggedInWithADifferentUser();
        }
        this.user = user;
    }

    public synchronized Credentials getCredentials() {
        return credentials;
    }

    public synchronized CookieStore getCookieStore() {
        return cookieStore;
    }

    /** Null until the sign-in registers its store. */
    public synchronized TokenStore getTokenStore() {
        return tokenStore;
    }

    public synchronized void setTokenStore(TokenStore tokenStore) {
        this.tokenStore = tokenStore;
    }
}
