package com.ralnevan.ww.android.social;

import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.social.util.IRalnevanHttpResponseHandler.OnGetUserResponseHandler;
import com.ralnevan.us.android.data.MBUParcelableUser;
import com.ralnevan.ww.android.network.HttpResponseHandler2;
import com.ralnevan.ww.android.network.NetworkHandler;
import com.ralnevan.ww.android.network.lang.InvalidCredentialsConfigurationException;

import org.json.JSONObject;

/** One user of the social server, by id, as an MBUParcelableUser. */
public class UserRequests {

    public static void fetchUser(final NetworkHandler nh, final String host, final String appKey, final String userId,
            final OnGetUserResponseHandler handler) throws InvalidCredentialsConfigurationException {
        SocialRequest.send(nh, host, appKey, "GET", "users/" + userId, null, userReply(handler));
    }

    /** A user object. */
    static HttpResponseHandler2 userReply(final OnGetUserResponseHandler handler) {
        return new HttpResponseHandler2() {
            @Override
            public void onSuccess(final JSONObject json) {
                handler.onComplete(MBUParcelableUser.fromJson(json));
            }

            @Override
            public void onError(final Error error, final JSONObject json) {
                handler.onError(error);
            }
        };
    }
}
