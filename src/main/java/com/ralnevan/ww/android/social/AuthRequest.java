/*
 * Posts one token to the social server's oauth/authorize call through sendOrReport and passes back
 * the verifier string from the answer. Errors go to the handler's onError without the body.
 */
package com.ralnevan.ww.android.social;

import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.social.util.IRalnevanHttpResponseHandler.OnAuthorizeTokenResponseHandler;
import com.ralnevan.global.android.social.util.InvalidParameterException;
import com.ralnevan.ww.android.network.JsonHttpResponseHandler;
import com.ralnevan.ww.android.network.NetworkHandler;

import org.json.JSONObject;

/** Has the signed-in user authorize a token of the game's own server; the answer is the verifier. */
public class AuthRequest {

    public static void authorizeToken(String token, NetworkHandler nh, String host,
            String appKey, OnAuthorizeTokenResponseHandler handler) throws InvalidParameterException {
        // Null and empty are both refused, and the check throws before any request is made.
        if (token == null || token.length() == 0) {
            throw new InvalidParameterException("No token");
        }
        // Uses sendOrReport, so this method declares only InvalidParameterException. The token
        // goes as the single token parameter.
        SocialRequest.sendOrReport(nh, host, appKey, "POST", "oauth/authorize", SocialRequest.params("token", token),
                new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(JSONObject json) {
                        // optString gives an empty string when the answer has no verifier key, so
                        // the handler gets "" rather than null.
                        handler.onComplete(json.optString("verifier"));
                    }

                    @Override
                    public void onError(Error error, JSONObject json) {
                        handler.onError(error);
                    }
                });
    }
}
