/*
 * Turns bank request failures into onError calls and re-sends a request after re-authenticating on
 * a 401, leaving onSuccess and onError to subclasses. A failure without a body becomes a network
 * error. A JSON body whose error is 401 starts a login with the existing session, after which the
 * same request goes out again with the new credentials and its outcome reaches this handler's
 * callbacks. Any other body becomes a server error.
 */
package com.ralnevan.global.android.webhelpers;

import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.lang.ServerError;
import com.ralnevan.global.android.support.Logger;
import com.ralnevan.us.android.data.SessionData;
import com.ralnevan.ww.android.network.HttpRequest;
import com.ralnevan.ww.android.network.HttpClient;
import com.ralnevan.ww.android.network.JsonHttpResponseHandler;
import com.ralnevan.ww.android.network.util.Credentials;
import com.ralnevan.ww.android.social.SessionAuthenticator;

import org.apache.http.client.CookieStore;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Response handler for Bank Requests. Automatically attempts to authenticate
 * with existing session data and resend requests after a 401 response.
 */
public abstract class BankHttpResponseHandler extends JsonHttpResponseHandler {

    /**
     * The client and request are kept so that the same request object can be sent again after
     * login.
     */
    private HttpRequest request = null;
    private HttpClient requestSender = null;

    public BankHttpResponseHandler(HttpClient requestSender, HttpRequest request) {
        this.requestSender = requestSender;
        this.request = request;
    }


    @Override
    public final void onFailure(Throwable throwable, String responseContent) {
        // A null body is reported as NETWORK_UNAVAILABLE with the throwable as cause and no JSON.
        if (responseContent == null) {
            throwable.printStackTrace();
            onError(new Error(ErrorMap.NETWORK_UNAVAILABLE, throwable),
                null);
            return;
        }
        try {
            final JSONObject json = new JSONObject(responseContent);
            // getInt throws JSONException when the body is not JSON or lacks a numeric "error"
            // field, which leads to the SERVER_UNEXPECTED_RESPONSE branch below.
            if (json.getInt("error") == 401) {

                Ralnevan
                    .__private
                    .loginWithExistingSession(new SessionAuthenticator.AuthCallback() {
                        @Override
                        public void onError(Error error) {
                            // Only NO_AUTH_TOKEN keeps the original 401 body as the JSON argument;
                            // other login errors pass null.
                            if (error.getCode() == ErrorMap.NO_AUTH_TOKEN.ordinal()) {
                                BankHttpResponseHandler.this.onError(error, json);
                            } else {
                                BankHttpResponseHandler.this.onError(error, null);
                            }
                        }

                        @Override
                        public void onComplete(SessionData sessionData, Credentials credentials,
                            CookieStore cookieStore) {
                            // Credentials are set before sending because the re-send goes through
                            // the same client.
                            requestSender.setCredentials(credentials);
                            // Re-send the request
                            requestSender.send(request, new JsonHttpResponseHandler() {
                                @Override
                                public final void onSuccess(JSONObject json) {
                                    BankHttpResponseHandler.this.onSuccess(json);
                                }

                                @Override
                                public final void onFailure(Throwable throwable, String responseContent) {
                                    BankHttpResponseHandler.this.onFailure(throwable, responseContent);
                                }

                                @Override
                                public final void onError(Error error, JSONObject json) {
                                    BankHttpResponseHandler.this.onError(error, json);
                                }
                            });
                        }

                        @Override
                        public void onCancel() {
                            BankHttpResponseHandler.this.onError(
                                new Error(ErrorMap.LOGINREG_LOGIN_CANCELLED),
                                null
                            );
                        }
                    });

            } else {
                // Every non-401 error body is wrapped with code 0 and the raw text, and the parsed
                // JSON is still passed along.
                onError(new ServerError(0, responseContent, throwable),
                    json);
            }
        } catch (JSONException e) {
            Logger.error("BankHttpResponseHandler", e.getLocalizedMessage(), e);
            onError(new Error(ErrorMap.SERVER_UNEXPECTED_RESPONSE,
                e), null);
        }
    }
}
