/*
 * Sends a text to the social server's "profanity" check as a POST form field and reports the
 * server's verdict to the caller's handler. An empty or null text is refused before any request is
 * made. A missing client or a failed request reaches the handler's onError.
 */
package com.ralnevan.ww.android.social;

import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.social.util.IRalnevanHttpResponseHandler.OnCheckProfanityResponseHandler;
import com.ralnevan.global.android.social.util.InvalidParameterException;
import com.ralnevan.ww.android.network.JsonHttpResponseHandler;
import com.ralnevan.ww.android.network.NetworkHandler;

import org.json.JSONObject;

/** Asks the social server whether a text is free of profanity: onComplete(true) when it passed. */
public class ProfanityChecker {

    public static void checkProfanity(String text, NetworkHandler nh, String host,
            String appKey, OnCheckProfanityResponseHandler handler) throws InvalidParameterException {
        // A null or empty text throws to the caller, so the handler hears nothing.
        if (text == null || text.length() == 0) {
            throw new InvalidParameterException("No text");
        }
        SocialRequest.sendOrReport(nh, host, appKey, "POST", "profanity", SocialRequest.params("text", text),
                new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(JSONObject json) {
                        // optBoolean gives false when "valid" is absent or not a boolean, so such
                        // an answer counts as failed.
                        handler.onComplete(json.optBoolean("valid"));
                    }

                    @Override
                    public void onError(Error error, JSONObject json) {
                        handler.onError(error);
                    }
                });
    }
}
