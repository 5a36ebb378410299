/*
 * Wraps each leaderboard call in a JsonHttpResponseHandler. It turns the answer into a
 * GameLeaderboard or Score, or a list of them, and passes that to the caller's handler. Every
 * error goes to handler.onError with the JSON body dropped. All calls go through
 * SocialRequest.sendOrReport, so none declares a checked exception. List fields are joined with
 * commas into one fields parameter, and paths are built by concatenating the ids as given.
 */
package com.ralnevan.ww.android.social;

import android.text.TextUtils;

import com.ralnevan.global.android.data.GameLeaderboard;
import com.ralnevan.global.android.data.Score;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.social.util.IRalnevanHttpResponseHandler.__private.LeaderboardListResponseHandler;
import com.ralnevan.global.android.social.util.IRalnevanHttpResponseHandler.__private.OnDeleteCurrentUserScoreResponseHandler;
import com.ralnevan.global.android.social.util.IRalnevanHttpResponseHandler.__private.OnGetFriendsScoresListResponseHandler;
import com.ralnevan.global.android.social.util.IRalnevanHttpResponseHandler.__private.OnGetLeaderboardResponseHandler;
import com.ralnevan.global.android.social.util.IRalnevanHttpResponseHandler.__private.OnGetLeaderboardsResponseHandler;
import com.ralnevan.global.android.social.util.IRalnevanHttpResponseHandler.__private.OnGetScoreResponseHandler;
import com.ralnevan.global.android.social.util.IRalnevanHttpResponseHandler.__private.OnGetTopScoresListResponseHandler;
import com.ralnevan.global.android.social.util.IRalnevanHttpResponseHandler.__private.OnUpdateCurrentUserScoreResponseHandler;
import com.ralnevan.global.android.social.util.PagingOption;
import com.ralnevan.ww.android.network.JsonHttpResponseHandler;
import com.ralnevan.ww.android.network.NetworkHandler;
import com.ralnevan.ww.android.network.util.RequestParams;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The leaderboard calls of the social server: the game's leaderboards and their scores. fields
 * name the keys the answer is to hold. Errors, including a handler without a client
 * (RALNEVAN_NOT_INITIALIZED), reach the handler's onError.
 */
public class LeaderboardRequests {

    public static void getLeaderboard(NetworkHandler nh, String host, String appKey,
            String leaderboardId, List<String> fields, OnGetLeaderboardResponseHandler handler) {
        // fields must not be null, because TextUtils.join iterates it. An empty list gives an
        // empty fields value, and [a, b] gives a,b.
        SocialRequest.sendOrReport(nh, host, appKey, "GET", "leaderboards/" + leaderboardId,
                SocialRequest.params("fields", TextUtils.join(",", fields)), new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(JSONObject json) {
                        // The whole answer object is the leaderboard; there is no entries wrapper
                        // here.
                        handler.onComplete(leaderboard(json));
                    }

                    @Override
                    public void onError(Error error, JSONObject json) {
                        handler.onError(error);
                    }
                });
    }

    public static void getLeaderboards(NetworkHandler nh, String host, String appKey,
            List<String> leaderboardIds, List<String> fields, OnGetLeaderboardsResponseHandler handler) {
        // Same path as getAllLeaderboards, told apart only by the ids parameter. ids and fields
        // are each joined with commas, so both lists must be non-null.
        SocialRequest.sendOrReport(nh, host, appKey, "GET", "leaderboards", SocialRequest.params("ids",
                TextUtils.join(",", leaderboardIds), "fields", TextUtils.join(",", fields)), new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(JSONObject json) {
                        handler.onComplete(leaderboards(json));
                    }

                    @Override
                    public void onError(Error error, JSONObject json) {
                        handler.onError(error);
                    }
                });
    }

    public static void getAllLeaderboards(NetworkHandler nh, String host, String appKey,
            List<String> fields, LeaderboardListResponseHandler handler) {
        // Sends no ids parameter. The answer is read the same way as for getLeaderboards, as an
        // entries array.
        SocialRequest.sendOrReport(nh, host, appKey, "GET", "leaderboards",
                SocialRequest.params("fields", TextUtils.join(",", fields)), new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(JSONObject json) {
                        handler.onComplete(leaderboards(json));
                    }

                    @Override
                    public void onError(Error error, JSONObject json) {
                        handler.onError(error);
                    }
                });
    }

    /** The best scores first, the page that paging names. */
    public static void getTopScores(NetworkHandler nh, String host, String appKey,
            String leaderboardId, List<String> fields, PagingOption paging,
            OnGetTopScoresListResponseHandler handler) {
        // paging must not be null here, unlike in EmailInviteSender's pageParams, because
        // scoresParams calls its getters directly.
        SocialRequest.sendOrReport(nh, host, appKey, "GET", "leaderboards/" + leaderboardId + "/scores",
                scoresParams(fields, paging, null), new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(JSONObject json) {
                        handler.onComplete(scores(json));
                    }

                    @Override
                    public void onError(Error error, JSONObject json) {
                        handler.onError(error);
                    }
                });
    }

    /** As getTopScores, among the signed-in user and their friends. */
    public static void getFriendsScores(NetworkHandler nh, String host, String appKey,
            String leaderboardId, List<String> fields, PagingOption paging,
            OnGetFriendsScoresListResponseHandler handler) {
        // Only the friends parameter, set to 1, differs from getTopScores; the path, paging and
        // parsing are the same.
        SocialRequest.sendOrReport(nh, host, appKey, "GET", "leaderboards/" + leaderboardId + "/scores",
                scoresParams(fields, paging, "1"), new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(JSONObject json) {
                        handler.onComplete(scores(json));
                    }

                    @Override
                    public void onError(Error error, JSONObject json) {
                        handler.onError(error);
                    }
                });
    }

    public static void getScore(NetworkHandler nh, String host, String appKey,
            String leaderboardId, String userId, List<String> fields,
            OnGetScoreResponseHandler handler) {
        // Reads one score object, not a page, so the whole answer goes to score.
        SocialRequest.sendOrReport(nh, host, appKey, "GET", "leaderboards/" + leaderboardId + "/scores/" + userId,
                SocialRequest.params("fields", TextUtils.join(",", fields)), new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(JSONObject json) {
                        handler.onComplete(score(json));
                    }

                    @Override
                    public void onError(Error error, JSONObject json) {
                        handler.onError(error);
                    }
                });
    }

    /** The server keeps the value by the leaderboard's rules and answers the user's score. */
    public static void updateCurrentUserScore(NetworkHandler nh, String host, String appKey,
            String leaderboardId, double value, OnUpdateCurrentUserScoreResponseHandler handler) {
        // value is passed to params as a double. PUT, so the pair travels in the request body, as
        // RequestParams lays down.
        SocialRequest.sendOrReport(nh, host, appKey, "PUT", "leaderboards/" + leaderboardId + "/scores/@me",
                SocialRequest.params("value", value), new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(JSONObject json) {
                        handler.onComplete(score(json));
                    }

                    @Override
                    public void onError(Error error, JSONObject json) {
                        handler.onError(error);
                    }
                });
    }

    public static void deleteCurrentUserScore(NetworkHandler nh, String host, String appKey,
            String leaderboardId, OnDeleteCurrentUserScoreResponseHandler handler) {
        // Sends no parameters, and the answer body is ignored, so any success completes the
        // handler.
        SocialRequest.sendOrReport(nh, host, appKey, "DELETE", "leaderboards/" + leaderboardId + "/scores/@me", null,
                new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(JSONObject json) {
                        handler.onComplete();
                    }

                    @Override
                    public void onError(Error error, JSONObject json) {
                        handler.onError(error);
                    }
                });
    }

    private static RequestParams scoresParams(List<String> fields,
            PagingOption paging, String friends) {
        // Example: start 0, count 10, fields [a, b] and friends null give the pairs start 0, count
        // 10, fields a,b and friends null. getFriendsScores sets friends to 1 instead.
        return SocialRequest.params("start", paging.getStart(), "count", paging.getCount(), "fields",
                TextUtils.join(",", fields), "friends", friends);
    }

    private static GameLeaderboard leaderboard(JSONObject json) {
        final GameLeaderboard leaderboard = new GameLeaderboard();
        // setFromJson fills a fresh GameLeaderboard from the given object, so callers never share
        // an instance.
        leaderboard.setFromJson(json);
        return leaderboard;
    }

    /** {"entries": [leaderboard, ...]} */
    private static List<GameLeaderboard> leaderboards(JSONObject json) {
        final List<GameLeaderboard> leaderboards = new ArrayList<GameLeaderboard>();
        // A missing or non-array entries value gives an empty list rather than an error, because
        // optJSONArray returns null then. Entries keep their answer order.
        final JSONArray entries = json.optJSONArray("entries");
        for (int i = 0; entries != null && i < entries.length(); i++) {
            leaderboards.add(leaderboard(entries.optJSONObject(i)));
        }
        return leaderboards;
    }

    private static Score score(JSONObject json) {
        final Score score = new Score();
        score.setFromJson(json);
        return score;
    }

    /** A page of scores: {"start", "count", "entries": [score, ...]}. */
    private static List<Score> scores(JSONObject json) {
        final List<Score> scores = new ArrayList<Score>();
        // Same shape as leaderboards: scores follow the order of the entries array, and a missing
        // entries value gives an empty list.
        final JSONArray entries = json.optJSONArray("entries");
        for (int i = 0; entries != null && i < entries.length(); i++) {
            scores.add(score(entries.optJSONObject(i)));
        }
        return scores;
    }
}
