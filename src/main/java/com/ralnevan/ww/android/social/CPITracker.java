/*
 * Posts one CPI event to the social server's cpi/ping call and reports the outcome to a callback
 * as a SimpleAPIStatus. The host comes from the SessionConfig. The network handler comes from
 * Ralnevan's default, not from the caller.
 */
package com.ralnevan.ww.android.social;

import android.content.Context;

import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.ww.android.SessionConfig;
import com.ralnevan.ww.android.network.JsonHttpResponseHandler;

import org.json.JSONObject;

/** Tells the social server what the user did with a cross-promotion (CPI) message: display, click or dismiss. */
public class CPITracker {

    public interface IPingCallback {
        /** Always called; error is null on success. */
        void onComplete(SimpleAPIStatus status, Error error);
    }

    public static void sendPing(Context context, SessionConfig config, String appKey,
            String event, String messageKey, String userId, String source,
            IPingCallback callback) {
        // A new default network handler is asked for on every ping. event, message_key, user_id
        // and source go as form pairs in the POST body.
        SocialRequest.sendOrReport(Ralnevan.__private.createDefaultNetworkHandler(), config.getSocialServerUrl(), appKey,
                "POST", "cpi/ping", SocialRequest.params("event", event, "message_key", messageKey, "user_id", userId,
                        "source", source), new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(JSONObject json) {
                        // The answer body is not read; any success reports success with a null
                        // error.
                        callback.onComplete(SimpleAPIStatus.success, null);
                    }

                    @Override
                    public void onError(Error error, JSONObject json) {
                        // On error the body is dropped, and only the Error reaches the callback,
                        // with status error.
                        callback.onComplete(SimpleAPIStatus.error, error);
                    }
                });
    }
}
