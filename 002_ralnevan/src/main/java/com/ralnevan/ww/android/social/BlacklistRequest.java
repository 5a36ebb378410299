package com.ralnevan.ww.android.social;

import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.social.util.IRalnevanHttpResponseHandler.OnCheckBlacklistResponseHandler;
import com.ralnevan.global.android.social.util.IRalnevanHttpResponseHandler.__private.OnIsBlockedUserResponseHandler;
import com.ralnevan.global.android.social.util.PageOptionsResult;
import com.ralnevan.global.android.social.util.PagingOption;
import com.ralnevan.ww.android.network.HttpResponseHandler2;
import com.ralnevan.ww.android.network.NetworkHandler;

import org.json.JSONObject;

/**
 * The blacklist calls of the social server: the users a user has blocked, as a page of
 * {"targetId"} entries. Errors, including a handler without a client (RALNEVAN_NOT_INITIALIZED),
 * reach the handler's onError.
 */
public class BlacklistRequest {

    /** targetId null: the whole list; else only that user's entry, if blocked. */
    public static void checkBlacklist(final String userId, final String targetId, final PagingOption paging,
            final NetworkHandler nh, final String host, final String appKey, final OnCheckBlacklistResponseHandler handler) {
        SocialRequest.sendOrReport(nh, host, appKey, "GET", "blacklist/" + userId, SocialRequest.params("target",
                targetId, "start", paging.getStart(), "count", paging.getCount()), new HttpResponseHandler2() {
                    @Override
                    public void onSuccess(final JSONObject json) {
                        handler.onComplete(new PageOptionsResult(json));
                    }

                    @Override
                    public void onError(final Error error, final JSONObject json) {
                        handler.onError(error);
                    }
                });
    }

    public static void isBlockedUser(final String userId, final String targetUserId, final NetworkHandler nh,
            final String host, final String appKey, final OnIsBlockedUserResponseHandler handler) {
        SocialRequest.sendOrReport(nh, host, appKey, "GET", "blacklist/" + userId,
                SocialRequest.params("target", targetUserId), new HttpResponseHandler2() {
                    @Override
                    public void onSuccess(final JSONObject json) {
                        handler.onComplete(!new PageOptionsResult(json).getEntries().isEmpty());
                    }

                    @Override
                    public void onError(final Error error, final JSONObject json) {
                        handler.onError(error);
                    }
                });
    }
}
