/*
 * Both calls GET the same blacklist path of a user and read the answer as a PageOptionsResult.
 * checkBlacklist hands over the page; isBlockedUser reduces it to whether any entry came back.
 * Neither method declares a checked exception, since both use sendOrReport, and both pass errors
 * on without the body.
 */
package com.ralnevan.ww.android.social;

import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.social.util.IRalnevanHttpResponseHandler.OnCheckBlacklistResponseHandler;
import com.ralnevan.global.android.social.util.IRalnevanHttpResponseHandler.__private.OnIsBlockedUserResponseHandler;
import com.ralnevan.global.android.social.util.PageOptionsResult;
import com.ralnevan.global.android.social.util.PagingOption;
import com.ralnevan.ww.android.network.JsonHttpResponseHandler;
import com.ralnevan.ww.android.network.NetworkHandler;

import org.json.JSONObject;

/**
 * The blacklist calls of the social server: the users a user has blocked, as a page of
 * {"targetId"} entries. Errors, including a handler without a client (RALNEVAN_NOT_INITIALIZED),
 * reach the handler's onError.
 */
public class BlacklistRequest {

    /** targetId null: the whole list; else only that user's entry, if blocked. */
    public static void checkBlacklist(String userId, String targetId, PagingOption paging,
            NetworkHandler nh, String host, String appKey, OnCheckBlacklistResponseHandler handler) {
        // paging must not be null, because its getters are called directly. The target, start and
        // count pairs are built in that order, and a null targetId still goes to params as null.
        SocialRequest.sendOrReport(nh, host, appKey, "GET", "blacklist/" + userId, SocialRequest.params("target",
                targetId, "start", paging.getStart(), "count", paging.getCount()), new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(JSONObject json) {
                        handler.onComplete(new PageOptionsResult(json));
                    }

                    @Override
                    public void onError(Error error, JSONObject json) {
                        handler.onError(error);
                    }
                });
    }

    public static void isBlockedUser(String userId, String targetUserId, NetworkHandler nh,
            String host, String appKey, OnIsBlockedUserResponseHandler handler) {
        // Sends only the target parameter, with no start or count.
        SocialRequest.sendOrReport(nh, host, appKey, "GET", "blacklist/" + userId,
                SocialRequest.params("target", targetUserId), new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(JSONObject json) {
                        // Blocked means the page has at least one entry; an empty entries list
                        // gives false.
                        handler.onComplete(!new PageOptionsResult(json).getEntries().isEmpty());
                    }

                    @Override
                    public void onError(Error error, JSONObject json) {
                        handler.onError(error);
                    }
                });
    }
}
