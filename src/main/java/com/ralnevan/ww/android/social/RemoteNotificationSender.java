/*
 * Wraps three social-server requests about push notifications, each made by
 * SocialRequest.sendOrReport and answered through its own handler interface. The first is a POST
 * to "notifications/<userId>" with the payload as a JSON body. The second is a GET of
 * "notifications/settings" for the user's choice, and the third a PUT of that choice as a form
 * field. Each answer is read with opt getters, so missing keys give defaults rather than
 * exceptions.
 */
package com.ralnevan.ww.android.social;

import com.ralnevan.global.android.data.RemoteNotificationPayload;
import com.ralnevan.global.android.data.RemoteNotificationResponse;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.social.util.OnGetRemoteNotificationsEnabledHandler;
import com.ralnevan.global.android.social.util.OnSendRemoteNotificationHandler;
import com.ralnevan.global.android.social.util.OnSetRemoteNotificationsEnabledHandler;
import com.ralnevan.ww.android.network.JsonHttpResponseHandler;
import com.ralnevan.ww.android.network.NetworkHandler;
import com.ralnevan.ww.android.network.util.JsonBody;

import java.io.UnsupportedEncodingException;

import org.json.JSONObject;

/**
 * The push calls of the social server: a notification to another user (the server pushes it to
 * that user's devices) and the signed-in user's choice to receive them. Errors, including a
 * handler without a client (RALNEVAN_NOT_INITIALIZED), reach the handler's onError.
 */
public class RemoteNotificationSender {

    /** Answers the payload as delivered. */
    public static void sendNotification(String userId, RemoteNotificationPayload payload,
            String host, String appKey, NetworkHandler nh, OnSendRemoteNotificationHandler handler) {
        final JsonBody body;
        // The body is built before the request, so an UnsupportedEncodingException is rethrown
        // unchecked to the caller and never reaches the handler.
        try {
            body = new JsonBody(payload.toJson().toString());
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
        // userId goes into the path as it stands; a null id gives the path "notifications/null".
        SocialRequest.sendOrReport(nh, host, appKey, "POST", "notifications/" + userId, body, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject json) {
                // A missing "payload" object passes null to RemoteNotificationResponse.
                handler.onComplete(new RemoteNotificationResponse(json.optJSONObject("payload")));
            }

            @Override
            public void onError(Error error, JSONObject json) {
                handler.onError(error);
            }
        });
    }

    public static void getRemoteNotificationsEnabled(String host, String appKey, NetworkHandler nh,
            OnGetRemoteNotificationsEnabledHandler handler) {
        SocialRequest.sendOrReport(nh, host, appKey, "GET", "notifications/settings", null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject json) {
                // A missing or non-boolean "enabled" key reads as false.
                handler.onComplete(json.optBoolean("enabled"));
            }

            @Override
            public void onError(Error error, JSONObject json) {
                handler.onError(error);
            }
        });
    }

    public static void setRemoteNotificationsEnabled(boolean enabled, String host, String appKey,
            NetworkHandler nh, OnSetRemoteNotificationsEnabledHandler handler) {
        // params turns the boolean into "true" or "false", which is sent as the PUT's form.
        SocialRequest.sendOrReport(nh, host, appKey, "PUT", "notifications/settings",
                SocialRequest.params("enabled", enabled), new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(JSONObject json) {
                        // The answer's content is not read; reaching onSuccess alone completes the
                        // call.
                        handler.onComplete();
                    }

                    @Override
                    public void onError(Error error, JSONObject json) {
                        handler.onError(error);
                    }
                });
    }
}
