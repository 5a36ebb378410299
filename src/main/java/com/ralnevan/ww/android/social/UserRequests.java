/*
 * Fetches one user with a GET of "users/<userId>" through SocialRequest.send, so missing client
 * credentials throw to the caller. userReply turns the whole answer object into an
 * MBUParcelableUser for the handler.
 */
package com.ralnevan.ww.android.social;

import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.social.util.IRalnevanHttpResponseHandler.OnGetUserResponseHandler;
import com.ralnevan.us.android.data.MBUParcelableUser;
import com.ralnevan.ww.android.network.JsonHttpResponseHandler;
import com.ralnevan.ww.android.network.NetworkHandler;
import com.ralnevan.ww.android.network.lang.InvalidCredentialsConfigurationException;

import org.json.JSONObject;

/** One user of the social server, by id, as an MBUParcelableUser. */
public class UserRequests {

    public static void fetchUser(NetworkHandler nh, String host, String appKey, String userId,
            OnGetUserResponseHandler handler) throws InvalidCredentialsConfigurationException {
        SocialRequest.send(nh, host, appKey, "GET", "users/" + userId, null, userReply(handler));
    }

    /** A user object. */
    static JsonHttpResponseHandler userReply(OnGetUserResponseHandler handler) {
        return new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject json) {
                handler.onComplete(MBUParcelableUser.fromJson(json));
            }

            @Override
            public void onError(Error error, JSONObject json) {
                handler.onError(error);
            }
        };
    }
}
