/*
 * Keeps one user's sign-in state for the process. Every request gets a fresh network handler from
 * handler(), whose credentials carry the current token. Every sign-in answer goes through signIn,
 * which parses the user and system messages, stores the token in the field and preferences, sets
 * signedIn and notifies. token and signedIn are written by signIn and clearTokens and read by
 * credentials() and the resume checks; the cookie store is shared with the process session.
 * Password reset and the validation calls skip signIn and leave that state alone.
 */
package com.ralnevan.ww.android.social;

import android.content.Context;
import android.content.SharedPreferences;

import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.data.UserData;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.social.util.IRalnevanHttpResponseHandler.__private.OnValidateEmailResponseHandler;
import com.ralnevan.global.android.social.util.IRalnevanHttpResponseHandler.__private.OnValidateGamerTagResponseHandler;
import com.ralnevan.global.android.social.util.InvalidConfigurationException;
import com.ralnevan.global.android.social.util.SocialAccount;
import com.ralnevan.us.android.data.MBUParcelableUser;
import com.ralnevan.us.android.data.MBUUser;
import com.ralnevan.us.android.data.SessionData;
import com.ralnevan.us.android.data.SystemMessage;
import com.ralnevan.ww.android.Session;
import com.ralnevan.ww.android.network.JsonHttpResponseHandler;
import com.ralnevan.ww.android.network.NetworkHandler;
import com.ralnevan.ww.android.network.NetworkHandlerFactory;
import com.ralnevan.ww.android.network.lang.InvalidCredentialsConfigurationException;
import com.ralnevan.ww.android.network.util.Credentials;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.CookieStore;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Signs the player in on the social server: with a user name and password, a social account, a
 * new account, or the session kept from an earlier run. The access token of the answer goes into
 * the credentials handed on and into SharedPreferences, so that resumeSession works in a later
 * run; it is the session's TokenStore, so logout clears it. After each sign-in the callbacks given
 * at construction run in their order, before the caller's. Callbacks run on the main thread.
 */
public class SessionAuthenticator implements Session.TokenStore {

    /** The outcome of a sign-in. */
    public interface AuthCallback {
        void onComplete(SessionData data, Credentials credentials, CookieStore cookieStore);

        void onError(Error error);

        void onCancel();
    }

    /** The outcome of a sign-in with a social account: an error that carries data goes to onUserDataError. */
    public interface RegistrationCallback extends AuthCallback {
        void onUserDataError(Error error, UserData userData);
    }

    /** Told when a resumed session finds the player signed in already in this run. */
    public interface FocusCallback {
        void onFocusChange();
    }

    public interface PasswordResetCallback {
        void onComplete();

        void onError(Error error);
    }

    /**
     * Names both the SharedPreferences entry and the key of the token in a sign-in answer.
     */
    private static final String TOKEN = "access_token";

    private final SharedPreferences prefs;
    private final Credentials baseCredentials;
    private final NetworkHandlerFactory factory;
    private final String eventSessionId;
    private final String host;
    private final String appKey;
    private final String appVersion;
    private final String sdkVersion;
    /**
     * Both callback lists are kept as passed, not copied, so changes the caller makes to them
     * apply to later sign-ins.
     */
    private final List<AuthCallback> registeredCallbacks;
    private final List<FocusCallback> focusCallbacks;
    /**
     * The same object the process session returns from getCookieStore, so clearing it here clears
     * the session's cookies too.
     */
    private final CookieStore cookieStore;
    /**
     * Null until a sign-in answer or the preferences give one; credentials() puts it, null or not,
     * into every request's credentials.
     */
    private String token;
    /**
     * Held only in memory: a new instance starts false even when a token was kept, so the first
     * resume of a run never fires the focus callbacks.
     */
    private boolean signedIn;

    /** baseCredentials are the game's (consumer key and secret); without them there is nothing to sign in with. */
    public SessionAuthenticator(Context appContext, Credentials baseCredentials,
            NetworkHandlerFactory factory, String eventSessionId, String deviceId, String host,
            String appKey, String appVersion, String sdkVersion,
            List<AuthCallback> registeredCallbacks, List<FocusCallback> focusCallbacks)
            throws InvalidConfigurationException {
        // Checked here so that an instance never exists without the game's key and secret, which
        // every request's credentials start from.
        if (baseCredentials == null || !baseCredentials.isComplete()) {
            throw new InvalidConfigurationException("The consumer key and secret are not set");
        }
        this.baseCredentials = baseCredentials;
        this.factory = factory;
        this.eventSessionId = eventSessionId;
        this.host = host;
        this.appKey = appKey;
        this.appVersion = appVersion;
        this.sdkVersion = sdkVersion;
        this.registeredCallbacks = registeredCallbacks;
        this.focusCallbacks = focusCallbacks;
        // Loading the kept token here is what lets resumeSession work right after construction in
        // a later run.
        prefs = appContext.getSharedPreferences("ralnevanSession", Context.MODE_PRIVATE);
        token = prefs.getString(TOKEN, null);
        cookieStore = Ralnevan.__private.getSession().getCookieStore();
        // Registering as the session's TokenStore lets the session reach clearTokens.
        Ralnevan.__private.getSession().setTokenStore(this);
    }

    /** Signs in with the token kept from an earlier sign-in; NO_AUTH_TOKEN when there is none or the server refuses it. */
    public void resumeSession(AuthCallback callback) {
        // With no kept token the callback hears NO_AUTH_TOKEN at once and no request is made.
        if (token == null) {
            callback.onError(new Error(ErrorMap.NO_AUTH_TOKEN));
            return;
        }
        // resume is true only here, which lets signIn fire the focus callbacks and turn a 401 into
        // a dropped token.
        SocialRequest.sendOrReport(handler(), host, appKey, "GET", "session", null, signIn(callback, true));
    }

    public void login(String username, String password, AuthCallback callback) {
        // A null username or password is left out of the form by params.
        SocialRequest.sendOrReport(handler(), host, appKey, "POST", "session",
                SocialRequest.params("username", username, "password", password), signIn(callback, false));
    }

    public void loginWithAccount(SocialAccount account, String email, String socialServerHost,
            String appKey, RegistrationCallback callback) {
        // This call uses the host and appKey passed in, not those given at construction, while the
        // network handler still comes from handler().
        SocialRequest.sendOrReport(handler(), socialServerHost, appKey, "POST", "session",
                SocialRequest.params("social_type", account.getType(), "social_id", account.getId(), "social_token",
                        account.getToken(), "email", email), signIn(callback, false));
    }

    /** Creates the account and signs it in. */
    public void register(MBUUser user, AuthCallback callback) {
        // Any null field of the user is left out of the form, and a successful answer signs in
        // just as a login does.
        SocialRequest.sendOrReport(handler(), host, appKey, "POST", "users",
                SocialRequest.params("username", user.getUsername(), "password", user.getPassword(), "email",
                        user.getEmail(), "receive_email", user.isReceiveEmail()), signIn(callback, false));
    }

    /** Creates an account linked to the social account and signs it in. */
    public void register(MBUUser user, SocialAccount account, RegistrationCallback callback) {
        // The social account's fields go as bracketed keys (social_account[...]) in the same form;
        // an error answer carrying "data" reaches the RegistrationCallback's onUserDataError.
        SocialRequest.sendOrReport(handler(), host, appKey, "POST", "users",
                SocialRequest.params("nickname", user.getNickname(), "email", user.getEmail(), "first_name",
                        user.getFirstName(), "last_name", user.getLastName(), "terms_accepted", user.isTermsAccepted(),
                        "birthday", user.getBirthday(), "social_account[social_type]", account.getType(),
                        "social_account[social_id]", account.getId(), "social_account[social_token]",
                        account.getToken()), signIn(callback, false));
    }

    public void requestPasswordReset(String email, PasswordResetCallback callback) {
        // Goes through sendOrReport but not signIn, so the kept token and the callbacks given at
        // construction are untouched.
        SocialRequest.sendOrReport(handler(), host, appKey, "POST", "password_resets",
                SocialRequest.params("email", email), new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(JSONObject json) {
                        callback.onComplete();
                    }

                    @Override
                    public void onError(Error error, JSONObject json) {
                        callback.onError(error);
                    }
                });
    }

    /** A free gamer tag: onComplete(); a taken one: onComplete(the server's suggestions). */
    public void validateGamerTag(String gamerTag, OnValidateGamerTagResponseHandler handler)
            throws InvalidCredentialsConfigurationException {
        // Unlike the sign-in calls this uses send, so a handler with no client throws
        // InvalidCredentialsConfigurationException to the caller instead of reaching the handler.
        SocialRequest.send(handler(), host, appKey, "GET", "users/validate", SocialRequest.params("nickname", gamerTag),
                new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(JSONObject json) {
                        // optBoolean gives false when "available" is missing, so such an answer is
                        // read as a taken tag.
                        if (json.optBoolean("available")) {
                            handler.onComplete();
                            return;
                        }
                        final List<String> suggestions = new ArrayList<String>();
                        final JSONArray array = json.optJSONArray("suggestions");
                        // The null check makes a missing "suggestions" array give an empty list,
                        // which is still passed to onComplete(List).
                        for (int i = 0; array != null && i < array.length(); i++) {
                            suggestions.add(array.optString(i));
                        }
                        handler.onComplete(suggestions);
                    }

                    @Override
                    public void onError(Error error, JSONObject json) {
                        handler.onError(error);
                    }
                });
    }

    /** A free e-mail address: onComplete(); a taken or invalid one: onError(INVALID_DATA). */
    public void validateEmail(String email, OnValidateEmailResponseHandler handler)
            throws InvalidCredentialsConfigurationException {
        SocialRequest.send(handler(), host, appKey, "GET", "users/validate", SocialRequest.params("email", email),
                new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(JSONObject json) {
                        // A missing "available" key also ends in INVALID_DATA.
                        if (json.optBoolean("available")) {
                            handler.onComplete();
                        } else {
                            handler.onError(new Error(ErrorMap.INVALID_DATA));
                        }
                    }

                    @Override
                    public void onError(Error error, JSONObject json) {
                        handler.onError(error);
                    }
                });
    }

    /** Ends the session on the server and here: the process's session keeps the game's credentials and no user. */
    public void logout() {
        // handler() runs before clearTokens, so the DELETE still carries the token; no method of
        // its response handler is overridden.
        if (token != null) {
            SocialRequest.sendOrReport(handler(), host, appKey, "DELETE", "session", null, new JsonHttpResponseHandler());
        }
        // The local state is cleared at once, without waiting for the server's answer.
        clearTokens();
        Ralnevan.__private.getSession().update(baseCredentials, null, cookieStore);
    }

    /** Forgets the kept token and the session cookie. */
    @Override
    public void clearTokens() {
        token = null;
        signedIn = false;
        // commit writes synchronously, so the removal is stored before the call returns.
        prefs.edit().remove(TOKEN).commit();
        cookieStore.clear();
    }

    /** The game's credentials with the user's token. */
    private Credentials credentials() {
        // The token goes on a clone, so each call gets its own Credentials object carrying the
        // current token.
        final Credentials credentials = baseCredentials.clone();
        credentials.setOAuth2Token(token);
        return credentials;
    }

    private NetworkHandler handler() {
        // A new network handler is made for each request, so each one carries the token as it is
        // at that moment, e.g. null before sign-in and the new token right after one.
        return factory.create(credentials(), cookieStore, eventSessionId, null, appKey, appVersion, sdkVersion);
    }

    /**
     * The handler of a sign-in answer ({"user", "access_token", "system_messages"}): keeps the
     * token, then runs the registered callbacks and the caller's. A resume that the server refuses
     * (401) drops the kept token and answers NO_AUTH_TOKEN.
     */
    private JsonHttpResponseHandler signIn(AuthCallback callback, boolean resume) {
        return new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject json) {
                // An answer without a "user" object is routed through this handler's own onError
                // as SERVER_UNEXPECTED_RESPONSE, so it gets the same handling as a failed request.
                final JSONObject user = json.optJSONObject("user");
                if (user == null) {
                    onError(new Error(ErrorMap.SERVER_UNEXPECTED_RESPONSE), json);
                    return;
                }
                // optString keeps the current token when the answer has none: a resume answer
                // without "access_token" leaves the kept token as it was and writes it back.
                token = json.optString(TOKEN, token);
                prefs.edit().putString(TOKEN, token).commit();
                final SessionData data = new SessionData();
                data.user = MBUParcelableUser.fromJson(user);
                final JSONArray messages = json.optJSONArray("system_messages");
                // A missing "system_messages" array leaves data.systemMessages as SessionData made
                // it.
                for (int i = 0; messages != null && i < messages.length(); i++) {
                    data.systemMessages.add(SystemMessage.fromJSON(messages.optJSONObject(i)));
                }
                // The focus callbacks fire only when a resume succeeds while this instance is
                // already signed in, that is, a second sign-in in the same run; they run before
                // signedIn is set and before any AuthCallback.
                if (resume && signedIn) {
                    for (FocusCallback focusCallback : focusCallbacks) {
                        focusCallback.onFocusChange();
                    }
                }
                signedIn = true;
                // Every registered callback and the caller get the same Credentials object, made
                // after the token was stored.
                final Credentials credentials = credentials();
                for (AuthCallback registered : registeredCallbacks) {
                    registered.onComplete(data, credentials, cookieStore);
                }
                callback.onComplete(data, credentials, cookieStore);
            }

            @Override
            public void onError(Error error, JSONObject json) {
                // Only a refused resume clears the kept token; a 401 on any other call leaves it,
                // and other resume errors go on to the branches below.
                if (resume && error.getCode() == 401) {
                    clearTokens();
                    callback.onError(new Error(ErrorMap.NO_AUTH_TOKEN, error));
                } else if (callback instanceof RegistrationCallback && json.has("data")) {
                    ((RegistrationCallback) callback).onUserDataError(error, new UserData(json.optJSONArray("data")));
                } else {
                    callback.onError(error);
                }
            }
        };
    }
}
