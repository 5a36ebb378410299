package com.ralnevan.global.android.social.common;

import com.ralnevan.annotations.proguard.PrivateAPI;
import com.ralnevan.annotations.proguard.PublicAPI;
import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.data.GameLeaderboard;
import com.ralnevan.global.android.data.Score;
import com.ralnevan.global.android.data.User;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.support.Logger;
import com.ralnevan.global.android.social.util.IRalnevanHttpResponseHandler.__private.OnDeleteCurrentUserScoreResponseHandler;
import com.ralnevan.global.android.social.util.IRalnevanHttpResponseHandler.__private.LeaderboardListResponseHandler;
import com.ralnevan.global.android.social.util.IRalnevanHttpResponseHandler.__private.OnGetFriendsScoresListResponseHandler;
import com.ralnevan.global.android.social.util.IRalnevanHttpResponseHandler.__private.OnGetLeaderboardResponseHandler;
import com.ralnevan.global.android.social.util.IRalnevanHttpResponseHandler.__private.OnGetLeaderboardsResponseHandler;
import com.ralnevan.global.android.social.util.IRalnevanHttpResponseHandler.__private.OnGetScoreResponseHandler;
import com.ralnevan.global.android.social.util.IRalnevanHttpResponseHandler.__private.OnGetTopScoresListResponseHandler;
import com.ralnevan.global.android.social.util.IRalnevanHttpResponseHandler.__private.OnUpdateCurrentUserScoreResponseHandler;
import com.ralnevan.global.android.social.util.PagingOption;
import com.ralnevan.ww.android.social.LeaderboardRequests;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Leaderboards Public APIs. The Leaderboard APIs provide an application with
 * access to its leaderboard configuration and leaderboard high scores.
 */
@PublicAPI
public class Leaderboard extends CommonAPIBase {
	/**
	 * Indirection layer to the private api.
	 */
	@PrivateAPI
	public static class __private extends CommonAPIBase.__private {
		/**
		 * The session is checked before anything else. Without a valid session, onError runs
		 * synchronously on the caller's thread before this method returns, and no request is sent.
		 */
		public static void getLeaderboard2(String leaderboardId,
				final OnGetLeaderboardResponseHandler callback) {
			if (isSessionValid()) {
				// These are the leaderboard fields the request asks for, so an attribute not named
				// here is not requested. getLeaderboards2 and getAllLeaderboards2 build the same
				// list, so a change here has to be made in all three to keep the results alike.
				List<String> leaderboardFields = new ArrayList<String>(
						Arrays.asList("id",
								"appId",
								"title",
								"unit",
								"scoreFormat",
								"scorePrecision",
								"iconUrl",
								"allowLowerScore",
								"reverse",
								"defaultScore",
								"archived",
								"published",
								"updated"));

				LeaderboardRequests.getLeaderboard(
						Ralnevan.__private.createDefaultNetworkHandler(),
						Ralnevan.__private.getSocialServerUrl2(),
						Ralnevan.getInstance().getAppKey(),
						leaderboardId,
						leaderboardFields,
						callback);
			}
			else {
				// The invalid-session error is both logged and handed to the callback.
				Error e = new Error(ErrorMap.COMMON_APIINVALID_SESSION);
				Logger.error("Leaderboard",
						Ralnevan.__private.getString(Ralnevan.__private.getResourceId("invalid_session")), e);
				callback.onError(e);
			}
		}

		/**
		 * Fetches several leaderboards in one request. Two checks run in order: the session first,
		 * then a non-empty id list. Either failure ends in onError without a request.
		 */
		public static void getLeaderboards2(List<String> leaderboardIds,
				final OnGetLeaderboardsResponseHandler callback) {
			if (isSessionValid()) {
				// An empty id list is rejected here with an invalid-argument error instead of
				// being sent to the server.
				if ( leaderboardIds.size() != 0) {

					List<String> leaderboardFields = new ArrayList<String>(
							Arrays.asList("id",
									"appId",
									"title",
									"unit",
									"scoreFormat",
									"scorePrecision",
									"iconUrl",
									"allowLowerScore",
									"reverse",
									"defaultScore",
									"archived",
									"published",
									"updated"));


					LeaderboardRequests.getLeaderboards(
							Ralnevan.__private.createDefaultNetworkHandler(),
							Ralnevan.__private.getSocialServerUrl2(),
							Ralnevan.getInstance().getAppKey(),
							leaderboardIds,
							leaderboardFields,
							callback);
				}
				else {
					// missing parameter
					Error e = new Error(ErrorMap.COMMON_APIMETHOD_INVALID_ARGUMENT);
					Logger.error("Leaderboard",
							Ralnevan.__private.getString(Ralnevan.__private.getResourceId("missing_entries")), e);
					callback.onError(e);
				}
			}
			else {
				Error e = new Error(ErrorMap.COMMON_APIINVALID_SESSION);
				Logger.error("Leaderboard",
						Ralnevan.__private.getString(Ralnevan.__private.getResourceId("invalid_session")), e);
				callback.onError(e);
			}
		}

		/**
		 * Fetches every leaderboard of the app identified by the app key. The only failure
		 * reported locally is an invalid session; everything else comes back from
		 * LeaderboardRequests.
		 */
		public static void getAllLeaderboards2(final LeaderboardListResponseHandler callback)
		{
			if (isSessionValid()) {
				List<String> leaderboardFields = new ArrayList<String>(
						Arrays.asList("id",
								"appId",
								"title",
								"unit",
								"scoreFormat",
								"scorePrecision",
								"iconUrl",
								"allowLowerScore",
								"reverse",
								"defaultScore",
								"archived",
								"published",
								"updated"));

				LeaderboardRequests
				.getAllLeaderboards(
						Ralnevan.__private.createDefaultNetworkHandler(),
						Ralnevan.__private.getSocialServerUrl2(),
						Ralnevan.getInstance().getAppKey(), leaderboardFields,
						callback);

			} else {
				Error error = new Error(ErrorMap.COMMON_APIINVALID_SESSION);
				Logger.error("Leaderboard", Ralnevan.__private.getString(Ralnevan.__private.getResourceId("invalid_session")),
						error);
				callback.onError(error);
			}
		}

		/**
		 * Requests one page of the leaderboard's top scores from the server. Unlike
		 * Games.getGames, paging is passed along rather than applied to a fetched list.
		 */
		public static void getTopScores(String leaderboardId, int count,
				int startIndex, final OnGetTopScoresListResponseHandler callback)
		{
			if (isSessionValid()) {
				// These are the score fields requested. getFriendsTopScores and getScore2 build
				// the same list, so keep them matching.
				List<String> leaderboardScoreFields = new ArrayList<String>(
						Arrays.asList("userId",
								"value",
								"displayValue",
								"rank",
								"updated"));

				// PagingOption takes the start index first, while this method takes count first.
				// For example, count 10 and startIndex 20 become PagingOption(20, 10); swapping
				// them would request the wrong page.
				PagingOption pagingOption = new PagingOption(startIndex, count);

				LeaderboardRequests
				.getTopScores(
						Ralnevan.__private.createDefaultNetworkHandler(),
						Ralnevan.__private.getSocialServerUrl2(),
						Ralnevan.getInstance().getAppKey(), leaderboardId,
						leaderboardScoreFields, pagingOption, callback);
			} else {
				Error error = new Error(ErrorMap.COMMON_APIINVALID_SESSION);
				Logger.error("Leaderboard", Ralnevan.__private.getString(Ralnevan.__private.getResourceId("invalid_session")),
						error);
				callback.onError(error);
			}
		}
		
		/**
		 * Adapts the handler-style result of getTopScores to a status callback. Success carries
		 * the scores with a null error; failure carries the error with null scores.
		 */
		public static void getScores2(String leaderboardId, int count, final int startIndex,
				final IGetScoresCallback callback)
		{
			getTopScores(
					leaderboardId, 
					count, 
					startIndex, 
					new OnGetTopScoresListResponseHandler() {
						
						public void onComplete(List<Score> scores) {
							callback.onComplete(SimpleAPIStatus.success, null, scores);
						}
						
						public void onError(Error error) {
							callback.onComplete(SimpleAPIStatus.error, error, null);
						}
					});
		}
		
		/**
		 * Same as getTopScores but limited to the current user's friends. It has the same session
		 * check and the same start-index-first PagingOption.
		 */
		public static void getFriendsTopScores(String leaderboardId, int count,
				int startIndex, final OnGetFriendsScoresListResponseHandler callback)
		{
			if (isSessionValid()) {
				List<String> leaderboardScoreFields = new ArrayList<String>(
						Arrays.asList("userId",
								"value",
								"displayValue",
								"rank",
								"updated"));

				// The argument order is start index first, as in getTopScores.
				PagingOption pagingOption = new PagingOption(startIndex, count);
				LeaderboardRequests
				.getFriendsScores(
						Ralnevan.__private.createDefaultNetworkHandler(),
						Ralnevan.__private.getSocialServerUrl2(),
						Ralnevan.getInstance().getAppKey(), leaderboardId,
						leaderboardScoreFields, pagingOption, callback);
			} else {
				Error error = new Error(ErrorMap.COMMON_APIINVALID_SESSION);
				Logger.error("Leaderboard", Ralnevan.__private.getString(Ralnevan.__private.getResourceId("invalid_session")),
						error);
				callback.onError(error);
			}
		}
		
		/**
		 * Adapts getFriendsTopScores to a status callback. On error the score list is null.
		 */
		public static void getFriendsScores2(String leaderboardId, int count, final int startIndex,
				final IGetFriendsScoresCallback callback)
		{
			getFriendsTopScores(
					leaderboardId, 
					count, 
					startIndex, 
					new OnGetFriendsScoresListResponseHandler() {
						
						public void onComplete(List<Score> scores) {
							callback.onComplete(SimpleAPIStatus.success, null, scores);
						}
						
						public void onError(Error error) {
							callback.onComplete(SimpleAPIStatus.error, error, null);
						}
					});
		}
		
		/**
		 * Fetches one user's score on a leaderboard. The user id is passed as given; only the
		 * session is checked locally.
		 */
		public static void getScore2(String leaderboardId, String userId,
				final OnGetScoreResponseHandler callback) {
			if (isSessionValid()) {
				List<String> leaderboardScoreFields = new ArrayList<String>(
						Arrays.asList("userId",
								"value",
								"displayValue",
								"rank",
								"updated"));

				LeaderboardRequests
				.getScore(
						Ralnevan.__private.createDefaultNetworkHandler(),
						Ralnevan.__private.getSocialServerUrl2(),
						Ralnevan.getInstance().getAppKey(), leaderboardId,
						userId, leaderboardScoreFields, callback);
			} else {
				Error error = new Error(ErrorMap.COMMON_APIINVALID_SESSION);
				Logger.error("Leaderboard", Ralnevan.__private.getString(Ralnevan.__private.getResourceId("invalid_session")),
						error);
				callback.onError(error);
			}
		}
		
		/**
		 * Adapts getScore2 to a status callback. On error the score is null.
		 */
		public static void getScore3(String leaderboardId, String userId,
				final IGetScoreCallback callback) {
			getScore2(
					leaderboardId, 
					userId, 
					new OnGetScoreResponseHandler() {
						
						public void onComplete(Score score) {
							callback.onComplete(SimpleAPIStatus.success, null, score);
						}
						
						public void onError(Error error) {
							callback.onComplete(SimpleAPIStatus.error, error, null);
						}
					});
		}
		
		/**
		 * The value is forwarded as a double with no local range or rounding check. Any limits
		 * come from the server's response.
		 */
		public static void updateCurrentUserScore2(String leaderboardId, double value,
				final OnUpdateCurrentUserScoreResponseHandler callback) {
			if (isSessionValid()) {
				LeaderboardRequests
						.updateCurrentUserScore(
								Ralnevan.__private.createDefaultNetworkHandler(),
								Ralnevan.__private.getSocialServerUrl2(),
								Ralnevan.getInstance().getAppKey(), leaderboardId,
								value, callback);
			} else {
				Error error = new Error(ErrorMap.COMMON_APIINVALID_SESSION);
				Logger.error("Leaderboard", Ralnevan.__private.getString(Ralnevan.__private.getResourceId("invalid_session")),
						error);
				callback.onError(error);
			}
		}
		
		/**
		 * Adapts updateCurrentUserScore2 to a status callback. On success the callback receives
		 * the score object returned by the request; on error it receives null.
		 */
		public static void updateCurrentUserScore3(String leaderboardId, double value,
				final IUpdateCurrentUserScoreCallback callback)
		{
			updateCurrentUserScore2(leaderboardId, value, new OnUpdateCurrentUserScoreResponseHandler() {
			
				public void onComplete(Score score) {
					callback.onComplete(SimpleAPIStatus.success, null, score);
				}
			
				public void onError(Error error) {
					callback.onComplete(SimpleAPIStatus.error, error, null);
				}
			});
		}
		

		/**
		 * Removes the current user's score. The user is implied by the session, so only the
		 * leaderboard id is sent.
		 */
		public static void deleteCurrentUserScore2(String leaderboardId,
				final OnDeleteCurrentUserScoreResponseHandler callback)
		{
			if (isSessionValid()) {

					LeaderboardRequests
							.deleteCurrentUserScore(
									Ralnevan.__private.createDefaultNetworkHandler(),
									Ralnevan.__private.getSocialServerUrl2(),
									Ralnevan.getInstance().getAppKey(),
									leaderboardId, callback);
			} else {
				Error error = new Error(ErrorMap.COMMON_APIINVALID_SESSION);
				Logger.error("Leaderboard", Ralnevan.__private.getString(Ralnevan.__private.getResourceId("invalid_session")),
						error);
				callback.onError(error);
			}
		}
		
		/**
		 * Delete produces no payload, so the callback receives only status and error.
		 */
		public static void deleteCurrentUserScore3(String leaderboardId,
				final IDeleteCurrentUserScoreCallback callback)
		{
			deleteCurrentUserScore2(leaderboardId, new OnDeleteCurrentUserScoreResponseHandler() {
				
				public void onComplete() {
					callback.onComplete(SimpleAPIStatus.success, null);
				}
				
				public void onError(Error error) {
					callback.onComplete(SimpleAPIStatus.error, error);
				}
			});
		}
	}
	
	/**
	 * Callback used by asynchronous APIs that modify leaderboards.
	 */
	@PublicAPI
	public interface IDeleteCurrentUserScoreCallback {

		/**
		 * Called when an asynchronous API that modifies leaderboards
		 * has completed.  
		 * @param status The API request status: SUCCESS if the request completed 
	     *        without error, ERROR otherwise.
	     * @param error Null if the request completed with SUCCESS, otherwise set to 
	     *        the error details for the failure case. The attributes of the error will
	     *        be set according to the type of failure. 
		 */
		void onComplete(SimpleAPIStatus status, Error error);
	}
	
	/**
	 * Callback used by asynchronous APIs that update the current user's score.
	 */
	@PublicAPI
	public interface IUpdateCurrentUserScoreCallback {

		/**
		 * Called when an asynchronous API that updates the current user's score
		 * has completed.  
		 * @param status The API request status: SUCCESS if the request completed 
	     *        without error, ERROR otherwise.
	     * @param error Null if the request completed with SUCCESS, otherwise set to 
	     *        the error details for the failure case. The attributes of the error will
	     *        be set according to the type of failure. 
	     * @param responseScore The score of the current user who triggered the invocation of this API.
		 */
		void onComplete(SimpleAPIStatus status, Error error, Score responseScore);
	}
	
	/**
	 * Callback used by asynchronous APIs that deal with <code>Score</code> objects.
	 */
	@PublicAPI
	public interface IGetScoreCallback {

		/**
		 * Called when an asynchronous API that deals with Score objects
		 * has completed.  
		 * @param status The API request status: SUCCESS if the request completed 
	     *        without error, ERROR otherwise.
	     * @param error Null if the request completed with SUCCESS, otherwise set to 
	     *        the error details for the failure case. The attributes of the error will
	     *        be set according to the type of failure. 
	     * @param responseScore The requested score.
		 */
		void onComplete(SimpleAPIStatus status, Error error, Score responseScore);
	}
	
	/**
	 * Callback used by asynchronous APIs that deal with lists of <code>Score</code> objects.
	 */
	@PublicAPI
	public interface IGetFriendsScoresCallback {

		/**
		 * Called when an asynchronous API that deals with lists of Score objects
		 * has completed.  
		 * @param status The API request status: SUCCESS if the request completed 
	     *        without error, ERROR otherwise.
	     * @param error Null if the request completed with SUCCESS, otherwise set to 
	     *        the error details for the failure case. The attributes of the error will
	     *        be set according to the type of failure. 
	     * @param responseScores A subset of scores of the current user's friends.
		 */
		void onComplete(SimpleAPIStatus status, Error error,
				List<Score> responseScores);
	}
	
	/**
	 * Callback used by asynchronous APIs that deal with lists of <code>Score</code> objects.
	 */
	@PublicAPI
	public interface IGetScoresCallback {

		/**
		 * Called when an asynchronous API that deals with lists of Score objects
		 * has completed.  
		 * @param status The API request status: SUCCESS if the request completed 
	     *        without error, ERROR otherwise.
	     * @param error Null if the request completed with SUCCESS, otherwise set to 
	     *        the error details for the failure case. The attributes of the error will
	     *        be set according to the type of failure. 
	     * @param responseScores A subset of scores of the requested leaderboard.
		 */
		void onComplete(SimpleAPIStatus status, Error error,
				List<Score> responseScores);
	}
	
	/**
	 * Callback used by asynchronous APIs that deal with lists of <code>GameLeaderboard</code> objects.
	 */
	@PublicAPI
	public interface IGetAllLeaderboardsCallback {

		/**
		 * Called when an asynchronous API that deals with lists of GameLeaderboard objects
		 * has completed.  
		 * @param status The API request status: SUCCESS if the request completed 
	     *        without error, ERROR otherwise.
	     * @param error Null if the request completed with SUCCESS, otherwise set to 
	     *        the error details for the failure case. The attributes of the error will
	     *        be set according to the type of failure. 
	     * @param responseData A list of all leaderboards associated with the current game.
		 */
		void onComplete(SimpleAPIStatus status, Error error,
				List<GameLeaderboard> responseData);
	}
	
	/**
	 * Callback used by asynchronous APIs that deal with lists of <code>GameLeaderboard</code> objects.
	 */
	@PublicAPI
	public interface IGetLeaderboardsCallback {

		/**
		 * Called when an asynchronous API that deals with lists of GameLeaderboard objects
		 * has completed.  
		 * @param status The API request status: SUCCESS if the request completed 
	     *        without error, ERROR otherwise.
	     * @param error Null if the request completed with SUCCESS, otherwise set to 
	     *        the error details for the failure case. The attributes of the error will
	     *        be set according to the type of failure. 
	     * @param responseData A list of leaderboards associated with the current game.
		 */
		void onComplete(SimpleAPIStatus status, Error error,
				List<GameLeaderboard> responseData);
	}
	
	/**
	 * Callback used by asynchronous APIs that deal with <code>GameLeaderboard</code> objects.
	 */
	@PublicAPI
	public interface IGetLeaderboardCallback {

		/**
		 * Called when an asynchronous API that deals with GameLeaderboard objects
		 * has completed.  
		 * @param status The API request status: SUCCESS if the request completed 
	     *        without error, ERROR otherwise.
	     * @param error Null if the request completed with SUCCESS, otherwise set to 
	     *        the error details for the failure case. The attributes of the error will
	     *        be set according to the type of failure. 
	     * @param responseData A leaderboard associated with the current game.
		 */
		void onComplete(SimpleAPIStatus status, Error error,
				GameLeaderboard responseData);
	}

	/**
	 * Retrieves a single leaderboard associated with the specified identifier.
	 * <p>
	 * @param leaderboardId The identifier of the leaderboard.
	 * @param callback The callback method to be called upon completion of the asynchronous API.
	 */
	public static void getLeaderboard(String leaderboardId,
			final IGetLeaderboardCallback callback) {
		// Each public method wraps a __private call and converts onComplete/onError into a single
		// onComplete. A null payload always accompanies an error status.
		__private.getLeaderboard2(leaderboardId,
				new OnGetLeaderboardResponseHandler() {

					public void onComplete(GameLeaderboard leaderboard) {
						callback.onComplete(SimpleAPIStatus.success, null,
								leaderboard);
					}

					public void onError(Error error) {
						callback.onComplete(SimpleAPIStatus.error, error, null);
					}
				});
	}

	/**
	 * Retrieves leaderboards for the specified identifiers.
	 * <p>
	 * @param leaderboardIds The list of identifiers of the leaderboards to retrieve. 
	 * @param callback The callback method to be called upon completion of the asynchronous API.
	 */
	public static void getLeaderboards(List<String> leaderboardIds,
			final IGetLeaderboardsCallback callback) {
		// A null or empty list is not checked here. getLeaderboards2 reports the empty case
		// through onError.
		__private.getLeaderboards2(leaderboardIds,
				new OnGetLeaderboardsResponseHandler() {

					public void onComplete(List<GameLeaderboard> data) {

						callback.onComplete(SimpleAPIStatus.success, null, data);
					}

					public void onError(Error error) {
						callback.onComplete(SimpleAPIStatus.error, error, null);
					}
				});
	}
	
	/**
	 * Retrieves all leaderboards for the current game.
	 * <p>
	 * @param callback The callback method to be called upon completion of the asynchronous API.
	 */
	public static void getAllLeaderboards(final IGetAllLeaderboardsCallback callback) {
		__private.getAllLeaderboards2(new LeaderboardListResponseHandler() {
					public void onComplete(List<GameLeaderboard> leaderboards) {
						callback.onComplete(SimpleAPIStatus.success, null,
								leaderboards);
					}

					public void onError(Error error) {
						callback.onComplete(SimpleAPIStatus.error, error, null);
					}
				});
	}
	
	/**
	 * Retrieves a subset of high scores for the specified leaderboard. 
	 * 
	 * @param leaderboard The GameLeaderboard object that contains the leaderboard
	 * to obtain the high scores for.
	 * @param count The maximum number of scores to retrieve.
	 * @param startIndex The index of the first high score to retrieve.
	 * @param callback The callback method to be called upon completion of the asynchronous API.
	 * 
	 * @see Score
	 */
	public static void getScores(GameLeaderboard leaderboard, int count, int startIndex, final IGetScoresCallback callback)
	{
		// getId is read here, so a null leaderboard throws on the caller's thread before the
		// session check or any request. The same holds for the other methods that take a
		// GameLeaderboard or User.
		__private.getScores2(leaderboard.getId(), count, startIndex, callback);
	}

	/**
	 * Retrieves a subset of high scores for the specified leaderboard and current user's friends only. 
	 * 
	 * @param leaderboard The GameLeaderboard object that contains the leaderboard to obtain the high scores for.
	 * @param count The maximum number of scores to retrieve.
	 * @param startIndex The index of the first high score to retrieve.
	 * @param callback The callback method to be called upon completion of the asynchronous API.
	 * 
	 * @see Score
	 */
	public static void getFriendsScores(GameLeaderboard leaderboard, int count,
			int startIndex, final IGetFriendsScoresCallback callback) {
		__private.getFriendsScores2(leaderboard.getId(), count, startIndex, callback);
	}
	
	/**
	 * Retrieves the score of a user associated with the specified leaderboard.
	 * 
	 * @param leaderboard The GameLeaderboard object that contains the leaderboard to obtain the score of a user for.
	 * @param user The User object who's leaderboard score should be retrieved.
	 * @param callback The callback method to be called upon completion of the asynchronous API.
	 * 
	 * @see Score
	 */
	public static void getScore(GameLeaderboard leaderboard, User user, final IGetScoreCallback callback) {
		// Both getId calls run before anything is sent, so a null leaderboard or user fails
		// immediately rather than through the callback.
		__private.getScore3(leaderboard.getId(), user.getId(), callback);
	}
	
	/**
	 * Updates the score of the current user for the specified leaderboard.
	 * 
	 * @param leaderboard The GameLeaderboard object that contains the leaderboard to update the score for.
	 * @param value The new score for the specified leaderboard.
	 * @param callback The callback method to be called upon completion of the asynchronous API.
	 * 
	 * @see Score
	 */
	public static void updateCurrentUserScore(GameLeaderboard leaderboard, double value, final IUpdateCurrentUserScoreCallback callback)
	{
		// The score value passes through every layer unchanged, down to the request built by
		// LeaderboardRequests.
		__private.updateCurrentUserScore3(leaderboard.getId(), value, callback);
	}

	/**
	 * Deletes the score for the current user for the specified leaderboard.
	 * 
	 * @param leaderboard The GameLeaderboard object that contains the leaderboard to delete the score from.
	 * @param callback The callback method to be called upon completion of the asynchronous API.
	 * 
	 * @see Score
	 */
	public static void deleteCurrentUserScore(GameLeaderboard leaderboard, final IDeleteCurrentUserScoreCallback callback)
	{
		__private.deleteCurrentUserScore3(leaderboard.getId(), callback);
	}
}
