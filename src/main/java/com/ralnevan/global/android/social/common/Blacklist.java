/*
 * Reads a page of a user's blacklist from the social server and checks whether one user has
 * blocked another. checkBlacklist validates the session and a non-null user id, then passes a
 * PagingOption to BlacklistRequest. Its callback overload turns each returned JSON entry into its
 * targetId string and reports the page's start and count. The private checkBlacklistWithUsers goes
 * on to resolve those ids to User objects through People.getUsers, while isUserBlocked calls
 * BlacklistRequest directly after its session check. Every error path reports -1 for start and
 * count.
 */
package com.ralnevan.global.android.social.common;

import com.ralnevan.annotations.proguard.PrivateAPI;
import com.ralnevan.annotations.proguard.PublicAPI;
import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.support.Logger;
import com.ralnevan.global.android.data.User;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.social.util.IRalnevanHttpResponseHandler.OnCheckBlacklistResponseHandler;
import com.ralnevan.global.android.social.util.IRalnevanHttpResponseHandler.__private.OnIsBlockedUserResponseHandler;
import com.ralnevan.global.android.social.util.PageOptionsEntry;
import com.ralnevan.global.android.social.util.PageOptionsResult;
import com.ralnevan.global.android.social.util.PagingOption;
import com.ralnevan.ww.android.social.BlacklistRequest;

import java.util.ArrayList;
import java.util.List;

@PublicAPI
public final class Blacklist extends CommonAPIBase {
	
	@PublicAPI
	public static interface ICheckBlacklistCallback {
		
		/**
		 * start and count come from the result page on success; both are -1 on error.
		 */
		public void onComplete(SimpleAPIStatus status, Error error, List<String> userIds, int start, int count);
	}

	/**
	 * targetid is not validated and may be null; the one-user overload of checkBlacklistWithUsers
	 * passes null.
	 */
	public static void checkBlacklist(String userid, String targetid, PagingOption options, final OnCheckBlacklistResponseHandler responseHandler) 
	{
		if (!__private.isSessionValid()) 
		{
			Error error = new Error(ErrorMap.COMMON_APIINVALID_SESSION);
			responseHandler.onError(error);
			return;
		}				
		// Only userid is required; a missing id is logged before the error is delivered.
		if (userid == null)
		{
			Error error = new Error(ErrorMap.COMMON_APIMETHOD_INVALID_ARGUMENT);
			Logger.info("Blacklist",  "Missing user ID", error);
			responseHandler.onError(error);
			return;
		}
		
		BlacklistRequest.checkBlacklist(userid, 
				targetid, 
				options,
				Ralnevan.__private.createDefaultNetworkHandler(),
				Ralnevan.__private.getSocialServerUrl2(),
				Ralnevan.getInstance().getAppKey(),
				responseHandler);
	}

	/**
	 * The method takes limit then offset, while the PagingOption is built with offset first.
	 */
	public static void checkBlacklist(String userid, String targetid, final int limit, final int offset, final ICheckBlacklistCallback onComplete) {
		checkBlacklist(userid, targetid, new PagingOption(offset, limit),  new OnCheckBlacklistResponseHandler() {
			@Override
			public void onError(Error error) {
				onComplete.onComplete(SimpleAPIStatus.error, error, null, -1, -1);
			}
			
			@Override
			public void onComplete(PageOptionsResult results) {
				List<String> users = new ArrayList<String>();
				for (PageOptionsEntry entry : results.getEntries()) {
					// optString with a null default turns a missing targetId into null, so the
					// check below catches it.
					String targetId = entry.getValue().optString("targetId", null);
					if (targetId != null) {
						users.add(targetId);
					} else {
						// One malformed entry fails the whole page: SERVER_UNEXPECTED_RESPONSE is
						// sent, and the return skips the success call, so the callback fires once.
						Logger.error("Blacklist",  "Invalid json object is returned :" + entry.getValue().toString());
						Error error = new Error(ErrorMap.SERVER_UNEXPECTED_RESPONSE);
						onComplete.onComplete(SimpleAPIStatus.error, error, null, -1, -1);
						return;
					}
				}
				onComplete.onComplete(SimpleAPIStatus.success, null, users, results.getStart(), results.getCount());		
			}
		});
	}
	
	@PrivateAPI
	public static class __private extends CommonAPIBase.__private {
		@PrivateAPI
		public static interface ICheckBlacklist2Callback {
			
			public void onComplete(SimpleAPIStatus status, Error error, List<User> users, int start, int count);
		}
	
		/**
		 * Runs two requests in turn: the blacklist page is fetched and its target ids collected,
		 * then People.getUsers loads the users. Start and count still come from the blacklist
		 * page, captured through the final results.
		 */
		public static void checkBlacklistWithUsers(String userid, String targetid, final int limit, final int offset, final ICheckBlacklist2Callback callback) {
			checkBlacklist(userid, targetid, new PagingOption(offset, limit),  new OnCheckBlacklistResponseHandler() {
				@Override
				public void onError(Error error) {
					callback.onComplete(SimpleAPIStatus.error, error, null, -1, -1);
				}
				
				@Override
				public void onComplete(final PageOptionsResult results) {
					final List<String> users = new ArrayList<String>();
					for (PageOptionsEntry entry : results.getEntries()) {
						String targetId = entry.getValue().optString("targetId", null);
						if (targetId != null) {
							users.add(targetId);
						} else {
							Logger.error("Blacklist",  "Invalid json object is returned :" + entry.getValue().toString());
							// Here a malformed entry is reported as SERVER_ERROR, not the
							// SERVER_UNEXPECTED_RESPONSE of the public overload.
							Error error = new Error(ErrorMap.SERVER_ERROR);
							callback.onComplete(SimpleAPIStatus.error, error, null, -1, -1);
							return;
						}
					}
					People.getUsers(users, new People.IGetUsersCallback() {
						@Override
						public void onComplete(SimpleAPIStatus status, Error error, List<User> usersData) {
							// If loading the users fails, the whole call fails and the blacklist
							// page is dropped.
							if (status == SimpleAPIStatus.error) {
								callback.onComplete(SimpleAPIStatus.error, error, null, -1, -1);
							} else {
								callback.onComplete(SimpleAPIStatus.success, null, usersData, results.getStart(), results.getCount());
							}								
						}
					});			
				}
			});
		}
	
		public static void checkBlacklistWithUsers(User user, User targetUser, final int limit, final int offset, final ICheckBlacklist2Callback callback) {
			checkBlacklistWithUsers(user.getId(), targetUser.getId(), limit, offset, callback);
		}
	
		/**
		 * Passes null as the target id, which checkBlacklist accepts without validation.
		 */
		public static void checkBlacklistWithUsers(User user, final int limit, final int offset, final ICheckBlacklist2Callback callback) {
			checkBlacklistWithUsers(user.getId(), null, limit, offset, callback);
		}

		@PrivateAPI
		public static interface IIsBlockedUserCallback {
			
			public void onComplete(SimpleAPIStatus status, Error error, boolean isBlocked);
		}

		/**
		 * On error isBlocked is reported as false, so callers must check status before trusting
		 * it.
		 */
		public static void isUserBlocked(String userid, String targetUserId, final IIsBlockedUserCallback callback)
		{
			isUserBlocked(userid, targetUserId, new OnIsBlockedUserResponseHandler() {

				@Override
				public void onError(Error error) {
					callback.onComplete( SimpleAPIStatus.error, error, false);
				}

				@Override
				public void onComplete(boolean isBlocked) {
					callback.onComplete(SimpleAPIStatus.success, null, isBlocked);
				}
				
			});
			}

		public static void isUserBlocked(User user, User targetUser, final IIsBlockedUserCallback callback)
		{
			isUserBlocked(user.getId(), targetUser.getId(), callback);

		}

		/**
		 * Unlike checkBlacklist, this logs the invalid-session error and checks neither id for
		 * null.
		 */
		public static void isUserBlocked(String userid, String targetUserId, final OnIsBlockedUserResponseHandler handler)
		{
					
					if (!isSessionValid())
					{
						Error error = new Error(ErrorMap.COMMON_APIINVALID_SESSION);
						Logger.info("Blacklist", error.getDescription(), error);
						handler.onError(error);
						return;
					}
				
					BlacklistRequest.isBlockedUser(userid,
							targetUserId,
							Ralnevan.__private.createDefaultNetworkHandler(),
							Ralnevan.__private.getSocialServerUrl2(),
							Ralnevan.getInstance().getAppKey(), 
							handler);
		}

	}	
}
