/*
 * Reads, updates and deletes per-user key/value app data on the social server. Each handler-based
 * method first checks the shared session state from CommonAPIBase. It then passes its keys or map
 * to AppdataRequest with a network handler, the social server URL and the app key. Failures go to
 * the same response handler rather than being thrown. Each handler method has a callback overload
 * that adapts the handler into one onComplete of status, Error and result: the Error is null on
 * success, the result null on error. The nested __private helpers reshape data between maps and
 * parallel key and value lists.
 */
package com.ralnevan.global.android.social.common;

import com.ralnevan.annotations.proguard.PrivateAPI;
import com.ralnevan.annotations.proguard.PublicAPI;
import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.support.Logger;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.social.util.IRalnevanHttpResponseHandler.OnDeleteAppDataResponseHandler;
import com.ralnevan.global.android.social.util.IRalnevanHttpResponseHandler.OnGetAppDataResponseHandler;
import com.ralnevan.global.android.social.util.IRalnevanHttpResponseHandler.OnUpdateAppDataResponseHandler;
import com.ralnevan.global.android.social.util.InvalidParameterException;
import com.ralnevan.ww.android.network.lang.InvalidCredentialsConfigurationException;
import com.ralnevan.ww.android.social.AppdataRequest;
import com.ralnevan.ww.android.util.MapBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@PublicAPI
public class Appdata extends CommonAPIBase {
	// Required for logging
	private static String TAG = "ww.android.social.common.Appdata";
	
	@PublicAPI
	public static interface IGetEntriesCallback {
		
		/**
		 * Receives success with the fetched map and a null error, or error with the Error and a
		 * null map.
		 */
		public void onComplete(SimpleAPIStatus status, Error error, Map<String, String> entries);
	}

	/**
	 * Reads entries for the current session user; the user id is only looked up after the session
	 * check passes.
	 */
	public static void getEntries(final List<String> keys, final OnGetAppDataResponseHandler responseHandler)
	{
		// Validate session token
		if (!__private.isSessionValid())
		{
			// An invalid session ends the call here: nothing is sent, and the handler's onError
			// runs directly on the caller's thread.
			Error error = new Error(ErrorMap.COMMON_APIINVALID_SESSION);
			responseHandler.onError(error);
			return;
		}
		
		try 
		{
			// The current user's id scopes the request; of the three operations, only the read
			// passes a user id.
			final String userid = Ralnevan.__private.getSession().getCurrentUser().getId();
			AppdataRequest.getEntries(userid,
					keys,
					Ralnevan.__private.createDefaultNetworkHandler(),
					Ralnevan.__private.getSocialServerUrl2(),
					Ralnevan.getInstance().getAppKey(),
					responseHandler);
		}
		catch(InvalidParameterException ex)
		{
			// Argument problems from AppdataRequest become COMMON_APIMETHOD_INVALID_ARGUMENT, with
			// the exception kept as the cause for the log and the handler.
			Error error = new Error(ErrorMap.COMMON_APIMETHOD_INVALID_ARGUMENT);
			error.setCause(ex);
			Logger.info(TAG, error.getDescription(), error);
			responseHandler.onError(error);
		}
		catch(InvalidCredentialsConfigurationException ex)
		{
			// A credentials configuration problem is reported as RALNEVAN_NOT_INITIALIZED; here
			// the exception is not attached as the cause.
			Error error = new Error(ErrorMap.RALNEVAN_NOT_INITIALIZED);
			Logger.info(TAG, error.getDescription(), error);
			responseHandler.onError(error);
		}
		
	}
	
	/**
	 * onError maps to (error, error, null) and onComplete to (success, null, entries), so callers
	 * can branch on status alone.
	 */
	public static void getEntries(final List<String> keys, final IGetEntriesCallback onComplete) {
		getEntries(keys, new OnGetAppDataResponseHandler() {
			@Override
			public void onError(Error error) {
				onComplete.onComplete(SimpleAPIStatus.error, error, null);
			}
			
			@Override
			public void onComplete(HashMap<String, String> entries) {
				onComplete.onComplete(SimpleAPIStatus.success, null, entries);	
			}
		});
	}
	
	@PublicAPI
	public static interface IUpdateEntriesCallback {
		
		/**
		 * entriesUpdated is the list the handler delivers on success and is null on error.
		 */
		public void onComplete(SimpleAPIStatus status, Error error, List<String> entriesUpdated);
	}

	/**
	 * Sends every pair of the map in one request, with the same session check and exception
	 * mapping as getEntries but no user id.
	 */
	public static void updateEntries(Map<String, String> entries, final OnUpdateAppDataResponseHandler responseHandler) {
		// Validate session token
		if (!__private.isSessionValid())
		{
			Error error = new Error(ErrorMap.COMMON_APIINVALID_SESSION);
			responseHandler.onError(error);
			return;
		}
		
		try
		{
			AppdataRequest.updateEntries(entries, 
					Ralnevan.__private.createDefaultNetworkHandler(),
					Ralnevan.__private.getSocialServerUrl2(),
					Ralnevan.getInstance().getAppKey(), 
					responseHandler);
		}
		catch(InvalidParameterException ex)
		{
			Error error = new Error(ErrorMap.COMMON_APIMETHOD_INVALID_ARGUMENT);			
			error.setCause(ex);
			Logger.info(TAG, error.getDescription(), error);
			responseHandler.onError(error);
		}
		catch(InvalidCredentialsConfigurationException ex)
		{
			Error error = new Error(ErrorMap.RALNEVAN_NOT_INITIALIZED);
			// Logs a localized string looked up by the resource name "invalid_session" rather than
			// the error's description.
			Logger.info(TAG, Ralnevan.__private.getString(Ralnevan.__private.getResourceId("invalid_session")), error);
			responseHandler.onError(error);
		}
	}
	
	/**
	 * Same adapter pattern as getEntries: the updated list is forwarded on success and null on
	 * error.
	 */
	public static void updateEntries(Map<String, String> entries, final IUpdateEntriesCallback onComplete) {
		updateEntries(entries, new OnUpdateAppDataResponseHandler() {
			@Override
			public void onError(Error error) {
				onComplete.onComplete(SimpleAPIStatus.error, error, null);
			}
			
			@Override
			public void onComplete(ArrayList<String> updatedEntries) {
				onComplete.onComplete(SimpleAPIStatus.success, null, updatedEntries);
			}
		});
	}

	@PublicAPI
	public static interface IDeleteEntriesCallback {
		
		public void onComplete(SimpleAPIStatus status, Error error, List<String> entriesDeleted);
	}

	/**
	 * Deletes the given keys, with the same session check and exception-to-Error mapping as
	 * updateEntries.
	 */
	public static void deleteEntries(final List<String> keys, final OnDeleteAppDataResponseHandler responseHandler) {
		// Validate session token
		if (!__private.isSessionValid())
		{
			Error error = new Error(ErrorMap.COMMON_APIINVALID_SESSION);
			responseHandler.onError(error);
			return;
		}		
		
		try
		{
			AppdataRequest.deleteEntries(keys, 
					Ralnevan.__private.createDefaultNetworkHandler(),
					Ralnevan.__private.getSocialServerUrl2(),
					Ralnevan.getInstance().getAppKey(),
					responseHandler);
		}
		catch(InvalidParameterException ex)
		{
			Error error = new Error(ErrorMap.COMMON_APIMETHOD_INVALID_ARGUMENT);
			error.setCause(ex);
			Logger.info(TAG, error.getDescription(), error);
			responseHandler.onError(error);
		}
		catch(InvalidCredentialsConfigurationException ex)
		{
			Error error = new Error(ErrorMap.RALNEVAN_NOT_INITIALIZED);
			Logger.info(TAG, Ralnevan.__private.getString(Ralnevan.__private.getResourceId("invalid_session")), error);
			responseHandler.onError(error);
		}
		
	}

	/**
	 * Forwards the deleted list on success and null on error, as the other adapters do.
	 */
	public static void deleteEntries(final List<String> keys, final IDeleteEntriesCallback onComplete) {
		deleteEntries(keys, new OnDeleteAppDataResponseHandler() {
			@Override
			public void onError(Error error) {
				onComplete.onComplete(SimpleAPIStatus.error, error, null);
			}
			
			@Override
			public void onComplete(ArrayList<String> deletedEntries) {
				onComplete.onComplete(SimpleAPIStatus.success, null, deletedEntries);
			}
		});
	}

	/**
	 * Helpers that reshape app data between maps and parallel lists, built on the public callback
	 * overloads.
	 */
	@PrivateAPI
	public static class __private extends CommonAPIBase.__private {
	
		@PrivateAPI
		public interface IUpdateEntries2Callback {
			
			public void onComplete(SimpleAPIStatus status, Error error, List<String> entriesUpdated);
		}

		/**
		 * Builds the map from the two lists with MapBuilder.zipToMap and passes status, error and
		 * updated list through unchanged.
		 */
		public static void updateEntriesAsLists(List<String> keys, List<String> entries, final IUpdateEntries2Callback onComplete) {
			updateEntries(MapBuilder.zipToMap(keys, entries), new IUpdateEntriesCallback() {
				@Override
				public void onComplete(SimpleAPIStatus status, Error error, List<String> entriesUpdated) {
					onComplete.onComplete(status, error, entriesUpdated);
				}			
			});
		}
		
		@PrivateAPI
		public static interface IGetEntriesAsListsCallback {
			
			public void onComplete(SimpleAPIStatus status, Error error, List<String> keys, List<String> values);
		}

		/**
		 * Splits the fetched map into two lists filled in one pass over entrySet, so keys.get(i)
		 * and values.get(i) always come from the same entry. Their order is the map's iteration
		 * order, not the order of the requested keys.
		 */
		public static void getEntriesAsLists(List<String> keys, final IGetEntriesAsListsCallback onComplete) {
			getEntries(keys, new IGetEntriesCallback() {
				@Override
				public void onComplete(SimpleAPIStatus status, Error error, Map<String,String> data) {
					switch (status) {
					case success:
						int size = data.size();
						// Both lists are presized to the map size, since exactly one key and one
						// value are added per entry.
						List<String> keys = new ArrayList<String>(size);
						List<String> values = new ArrayList<String>(size);
						for (Map.Entry<String, String> entry : data.entrySet()) {
							keys.add(entry.getKey());
							values.add(entry.getValue());
						}
						onComplete.onComplete(status, error, keys, values);
						break;
						
					// On error both lists are null rather than empty.
					case error:
						onComplete.onComplete(status, error, null, null);
						break;
					}
				}			
			});
		}
	};

	
}
