/*
 * Declares callback interfaces that report the outcome of social-service calls: a success method
 * carrying the result (a User, a page of users, a verifier string, key-value data, Scores or
 * leaderboards), and onError(Error) for failure. The interfaces are grouped into one tagged
 * @PublicAPI and nested interfaces, and a nested __private class tagged @PrivateAPI. No state is
 * shared and no call order is imposed. Every interface except OnShowBalanceButtonResponseHandler
 * has at least two abstract methods, so they cannot be implemented as lambdas.
 */
package com.ralnevan.global.android.social.util;

import com.ralnevan.annotations.proguard.PrivateAPI;
import com.ralnevan.annotations.proguard.PublicAPI;
import com.ralnevan.global.android.data.GameLeaderboard;
import com.ralnevan.global.android.data.Score;
import com.ralnevan.global.android.data.User;
import com.ralnevan.global.android.lang.Error;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

@PublicAPI
public interface IRalnevanHttpResponseHandler {

	/**
	 * Has three outcomes: a User on success, an Error, or onCancel, which carries no data. An
	 * implementation must handle all three.
	 */
	@PublicAPI
	static interface OnLoginResponseHandler {
		void onComplete(User user);
		void onError(Error error);
		void onCancel();
	}
	
	@PublicAPI
	static interface OnGetUserResponseHandler {
		void onComplete(User user);
		void onError(Error error);
	}

	@PublicAPI
	static interface OnGetUsersResponseHandler {
		/**
		 * The list arrives with a PageOptionsResult, the same type that
		 * OnCheckBlacklistResponseHandler completes with.
		 */
		void onComplete(List<User> users, PageOptionsResult page);
		void onError(Error error);
	}
	
	@PublicAPI
	static interface OnAuthorizeTokenResponseHandler {
		void onComplete(String verifier);
		void onError(Error error);
	}
	
	@PublicAPI
	static interface OnGetAppDataResponseHandler {
		/**
		 * Completes with the concrete HashMap type of string keys to string values, not a Map.
		 */
		void onComplete(HashMap<String, String> data);
		void onError(Error error);
	}

	@PublicAPI
	static interface OnUpdateAppDataResponseHandler {
		/**
		 * The update and delete handlers both complete with an ArrayList of confirmation strings
		 * rather than a boolean.
		 */
		void onComplete(ArrayList<String> confirms);
		void onError(Error error);
	}

	@PublicAPI
	static interface OnDeleteAppDataResponseHandler {
		void onComplete(ArrayList<String> confirms);
		void onError(Error error);
	}

	/**
	 * Reports picked user ids and sent invite request ids through separate callbacks, each with a
	 * list of strings. onDismiss carries no data.
	 */
	@PublicAPI
	static interface OnFriendPickerResponseHandler {
		void onPicked(List<String> pickedUserIds);
		void onInviteSent(List<String> receivedInviteRequestIds);
		void onError(Error error);
		void onDismiss();
	}

	@PublicAPI
	static interface OnOpenUserProfileResponseHandler {
		void onDismiss();
		void onError(Error error);
	}

	@PublicAPI
	static interface OnCheckProfanityResponseHandler {
		void onComplete(boolean hasProfanity);
		void onError(Error error);
	}

	@PublicAPI
	static interface OnCheckBlacklistResponseHandler {
		/**
		 * Despite the check's name, it completes with a PageOptionsResult, not a boolean.
		 */
		void onComplete(PageOptionsResult result);
		void onError(Error error);
	}

	@PublicAPI
	public static interface OnDialogResponseHandler {
	    void onDismiss();
	    public void onError(Error error);
	}

	/**
	 * Declares no success method, so only a failure reaches the implementation. It is the one
	 * interface here usable as a lambda.
	 */
	@PublicAPI
	public static interface OnShowBalanceButtonResponseHandler {
		void onError(Error error);
	}


	/**
	 * As a member of an interface this class is implicitly public and static too, and its handlers
	 * are named as IRalnevanHttpResponseHandler.__private.Name.
	 */
	@PrivateAPI
	static public class __private {
		@PrivateAPI
		static public interface OnSendFriendInviteToEmailIfPossibleResponseHandler {
			void onComplete();
			void onError(Error error);
		}

		@PrivateAPI
		static public interface OnLinkUserResponseHandler {
			void onComplete();
			void onError(Error error);
		}

		@PrivateAPI
		static public interface OnSignMeUpResponseHandler {
			void onComplete(User userData);
			void onError(Error error);
		}

		@PrivateAPI
		static public interface OnIsBlockedUserResponseHandler {
			void onComplete(boolean isBlock);
			void onError(Error error);
		}

		@PrivateAPI
		static public interface OnUpdateCurrentUserScoreResponseHandler {
			void onComplete(Score score);
			void onError(Error error);
		}

		@PrivateAPI
		static public interface OnValidateEmailResponseHandler {
			void onComplete();
			void onError(Error error);
		}

		/**
		 * Has two onComplete overloads, one with the validated field names and one with none. An
		 * implementation must provide both.
		 */
		@PrivateAPI
		static public interface OnValidateGamerTagResponseHandler {
			void onComplete(Collection<String> validatedFields);
			void onComplete();
			void onError(Error error);
		}

		@PrivateAPI
		static public interface OnGetTopScoresListResponseHandler {
			void onComplete(List<Score> scores);
			void onError(Error error);
		}

		@PrivateAPI
		static public interface OnGetScoreResponseHandler {
			void onComplete(Score score);
			void onError(Error error);
		}

		@PrivateAPI
		static public interface OnGetLeaderboardResponseHandler {
			void onComplete(GameLeaderboard leaderboard);
			void onError(Error error);
		}

		@PrivateAPI
		static public interface OnGetLeaderboardsResponseHandler {
			void onComplete(List<GameLeaderboard> leaderboards);
			void onError(Error error);
		}


		@PrivateAPI
		static public interface OnGetFriendsScoresListResponseHandler {
			void onComplete(List<Score> scores);
			void onError(Error error);
		}

		@PrivateAPI
		static public interface OnDeleteCurrentUserScoreResponseHandler {
			void onComplete();
			void onError(Error error);
		}

		/**
		 * Has the same two methods as OnGetLeaderboardsResponseHandler but is a distinct type, so
		 * an instance of one cannot be passed where the other is expected.
		 */
		static public interface LeaderboardListResponseHandler {
			void onComplete(List<GameLeaderboard> leaderboards);
			void onError(Error error);
		}
	}

}
