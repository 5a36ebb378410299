/*
 * Sends the user and invite calls of the social server and turns their answers into User lists or
 * plain completions. Argument checks run before any request and throw InvalidParameterException.
 * Methods built on SocialRequest.send also let InvalidCredentialsConfigurationException out; those
 * on sendOrReport do not. Shared helpers build the friends path, the paging parameters and the two
 * reply handlers, so the friends and users calls read pages the same way.
 */
package com.ralnevan.ww.android.social;

import android.text.TextUtils;
import android.util.Patterns;

import com.ralnevan.global.android.data.User;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.social.util.IRalnevanHttpResponseHandler.OnGetUserResponseHandler;
import com.ralnevan.global.android.social.util.IRalnevanHttpResponseHandler.OnGetUsersResponseHandler;
import com.ralnevan.global.android.social.util.IRalnevanHttpResponseHandler.__private.OnSendFriendInviteToEmailIfPossibleResponseHandler;
import com.ralnevan.global.android.social.util.InvalidParameterException;
import com.ralnevan.global.android.social.util.PageOptionsEntry;
import com.ralnevan.global.android.social.util.PageOptionsResult;
import com.ralnevan.global.android.social.util.PagingOption;
import com.ralnevan.us.android.data.MBUParcelableUser;
import com.ralnevan.ww.android.network.JsonHttpResponseHandler;
import com.ralnevan.ww.android.network.NetworkHandler;
import com.ralnevan.ww.android.network.lang.InvalidCredentialsConfigurationException;
import com.ralnevan.ww.android.network.util.RequestParams;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * The people calls of the social server: the signed-in user, users by id, a user's friends, and
 * invites by e-mail or to a friend. Users come back as MBUParcelableUser.
 */
public class EmailInviteSender {

    public static void getCurrentUser(NetworkHandler nh, String host, String appKey,
            OnGetUserResponseHandler handler) throws InvalidCredentialsConfigurationException {
        // Sends no parameters. The answer is read by UserRequests.userReply as a single user
        // rather than a page.
        SocialRequest.send(nh, host, appKey, "GET", "users/@me", null, UserRequests.userReply(handler));
    }

    public static void getUsers(List<String> userIds, NetworkHandler nh, String host,
            String appKey, OnGetUsersResponseHandler handler) throws InvalidParameterException {
        // null is refused, but an empty list is answered without any request, just below.
        if (userIds == null) {
            throw new InvalidParameterException("No user ids");
        }
        if (userIds.isEmpty()) {
            // The handler completes at once, on the calling thread, with whatever usersReply makes
            // of an empty object; nothing is sent.
            usersReply(handler).onSuccess(new JSONObject());
            return;
        }
        // Ids are joined with commas, so [u1, u2] gives ids u1,u2.
        SocialRequest.sendOrReport(nh, host, appKey, "GET", "users",
                SocialRequest.params("ids", TextUtils.join(",", userIds)), usersReply(handler));
    }

    /** paging null: all friends. */
    public static void getFriends(String userId, PagingOption paging, NetworkHandler nh,
            String host, String appKey, OnGetUsersResponseHandler handler)
            throws InvalidParameterException, InvalidCredentialsConfigurationException {
        // friendsPath runs before send, so a missing userId throws before any request. with_game
        // stays null here.
        SocialRequest.send(nh, host, appKey, "GET", friendsPath(userId), pageParams(paging, null), usersReply(handler));
    }

    /** The friends who play this game; paging null: all of them. */
    public static void getFriendsWithGame(String userId, PagingOption paging, NetworkHandler nh,
            String host, String appKey, OnGetUsersResponseHandler handler)
            throws InvalidParameterException {
        // Same path and parsing as getFriends, with with_game set to 1. It uses sendOrReport, so,
        // unlike getFriends, it declares no InvalidCredentialsConfigurationException.
        SocialRequest.sendOrReport(nh, host, appKey, "GET", friendsPath(userId), pageParams(paging, "1"),
                usersReply(handler));
    }

    public static void sendFriendInviteToEmailIfPossible(String email, NetworkHandler nh,
            String host, String appKey, OnSendFriendInviteToEmailIfPossibleResponseHandler handler)
            throws InvalidParameterException, InvalidCredentialsConfigurationException {
        // The null check comes first because matcher(null) would throw. Anything
        // Patterns.EMAIL_ADDRESS does not fully match is refused before sending.
        if (email == null || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            throw new InvalidParameterException("Not an e-mail address: " + email);
        }
        SocialRequest.send(nh, host, appKey, "POST", "invites", SocialRequest.params("email", email), inviteReply(handler));
    }

    /** Invites a friend who does not play the game yet; the server knows the address. */
    public static void sendFriendInvite(String userId, NetworkHandler nh, String host,
            String appKey, OnSendFriendInviteToEmailIfPossibleResponseHandler handler)
            throws InvalidCredentialsConfigurationException {
        // Posts to the same invites path as the e-mail invite, with user_id in place of email, and
        // shares its reply handler.
        SocialRequest.send(nh, host, appKey, "POST", "invites", SocialRequest.params("user_id", userId), inviteReply(handler));
    }

    private static String friendsPath(String userId) throws InvalidParameterException {
        // Empty and null both count as no id, and the check throws before the path is built.
        if (userId == null || userId.length() == 0) {
            throw new InvalidParameterException("No user id");
        }
        return "users/" + userId + "/friends";
    }

    private static RequestParams pageParams(PagingOption paging,
            String withGame) {
        // With paging null, start and count go to params as null, the same as an unset with_game.
        return SocialRequest.params("start", paging != null ? paging.getStart() : null, "count",
                paging != null ? paging.getCount() : null, "with_game", withGame);
    }

    /** A page of users: {"start", "count" (the total), "entries"}. */
    private static JsonHttpResponseHandler usersReply(OnGetUsersResponseHandler handler) {
        return new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject json) {
                // The page wraps the whole answer. Each entry's value is turned into a
                // MBUParcelableUser, in page order. The page itself is passed on too, so the
                // caller sees start and count.
                final PageOptionsResult page = new PageOptionsResult(json);
                final List<User> users = new ArrayList<User>();
                for (PageOptionsEntry entry : page.getEntries()) {
                    users.add(MBUParcelableUser.fromJson(entry.getValue()));
                }
                handler.onComplete(users, page);
            }

            @Override
            public void onError(Error error, JSONObject json) {
                handler.onError(error);
            }
        };
    }

    private static JsonHttpResponseHandler inviteReply(OnSendFriendInviteToEmailIfPossibleResponseHandler handler) {
        return new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject json) {
                // The answer body is not read; any success completes the invite.
                handler.onComplete();
            }

            @Override
            public void onError(Error error, JSONObject json) {
                handler.onError(error);
            }
        };
    }
}
