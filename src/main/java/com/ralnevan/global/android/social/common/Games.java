/*
 * Fetches game records from the social server and reports each result through a callback, and
 * opens a game's store page. getGames and getGame build the request URL from the social server URL
 * and the app key, send an asynchronous GET and turn the JSON body into Game objects.
 * getCurrentGame reuses getGame with the app key as the game id. Credential, HTTP and JSON parsing
 * failures all reach the callback with an error status and null data rather than being thrown;
 * only openInMarket throws.
 */
package com.ralnevan.global.android.social.common;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.ralnevan.annotations.proguard.PrivateAPI;
import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.data.Game;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.support.Logger;
import com.ralnevan.ww.android.network.HttpClient;
import com.ralnevan.ww.android.network.HttpRequest;
import com.ralnevan.ww.android.network.JsonHttpResponseHandler;
import com.ralnevan.ww.android.network.lang.InvalidCredentialsConfigurationException;
import com.ralnevan.ww.android.network.util.AuthUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@PrivateAPI
public class Games {
	
	@PrivateAPI
	public static interface IGetGamesCallback {
		public void onComplete(SimpleAPIStatus status, Error error,	List<Game> responseData, int startIndex, int count);
	}
	
	@PrivateAPI
	public static interface IGetGameCallback {
		public void onComplete(SimpleAPIStatus status, Error error, Game game);
	}
	
	@PrivateAPI
	public static interface IGetCurrentGameCallback {
		public void onComplete(SimpleAPIStatus status, Error error, Game game);
	}

	/**
	 * Paging happens on the client: the server returns the whole "games" array and only a slice is
	 * kept. With 10 games, startIndex 8 and count 5, the loop keeps indices 8 and 9.
	 */
	public static void getGames(final int count, final int startIndex, final IGetGamesCallback callback) {		
		try {
			HttpClient httpClient = Ralnevan.__private.createDefaultNetworkHandler().getClient(2);
			String requestUrl;
			requestUrl = AuthUtils.getGamesUrl(Ralnevan.__private.getSocialServerUrl2(), Ralnevan.getInstance().getAppKey());
			httpClient.setUrl(requestUrl);

			HttpRequest request = new HttpRequest();
			request.setMethod("GET");
			httpClient.send(request, new JsonHttpResponseHandler() {
				@Override
				public void onSuccess(JSONObject json) {
					Logger.debug("Games", "Response: " + json.toString());

					List<Game> newGames = new ArrayList<Game>();
					try {
						JSONArray jList = json.getJSONArray("games");
						
						int maxcount = jList.length();
						
						// Stops at whichever bound comes first, the end of the array or startIndex
						// + count, so an oversized count is clipped.
						for (int i = startIndex; i < maxcount && (i < (startIndex + count)); ++i) {
							JSONObject jElement = jList.getJSONObject(i);
							Game newGame = new Game();
							newGame.loadFromJson(jElement);
							newGames.add(newGame);
						}

						// The reported count is the number of games actually parsed, which can be
						// less than requested; in the example above it is 2.
						callback.onComplete(SimpleAPIStatus.success, null, newGames, startIndex, newGames.size());
					} 
					catch (JSONException e) {
						e.printStackTrace();
						// On a parse failure, any games already parsed are dropped, and the index
						// and count are reported as 0.
						callback.onComplete(SimpleAPIStatus.error, new Error(ErrorMap.SERVER_UNEXPECTED_RESPONSE), null, 0, 0);
					}
				}

				@Override
				public void onError(Error error, JSONObject json) {
					Logger.error("RalnevanJsonHttpResponseHandler", "Error response: " + json.toString(), error);
					callback.onComplete(SimpleAPIStatus.error, error, null, 0, 0);
				}
			});
		} catch (InvalidCredentialsConfigurationException invalidException) {
			// Raised while the client and URL are set up, before any request is sent, so the
			// callback fires synchronously within this call.
			callback.onComplete(SimpleAPIStatus.error, new Error(ErrorMap.COMMON_APIINVALID_SESSION), null, 0, 0);
		}
	}
	
	public static void getGame(String gameId, final IGetGameCallback callback) {
		try {
			HttpClient httpClient = Ralnevan.__private.createDefaultNetworkHandler().getClient(2);
			String requestUrl;
			requestUrl = AuthUtils.getGamesUrl(Ralnevan.__private.getSocialServerUrl2(), Ralnevan.getInstance().getAppKey());
			// The game id becomes the final path segment of the games URL.
			requestUrl += "/" + gameId;
			httpClient.setUrl(requestUrl);
			
			HttpRequest request = new HttpRequest();
			request.setMethod("GET");
			httpClient.send(request, new JsonHttpResponseHandler() {
				@Override
				public void onSuccess(JSONObject json) {
					Logger.debug("RalnevanJsonHttpResponseHandler", "Response: " + json.toString());
					try {
						// A single-game response must hold its record under a "game" object; any
						// other shape ends in SERVER_UNEXPECTED_RESPONSE.
						JSONObject gameJson = json.getJSONObject("game");
						Game newGame = new Game();
						newGame.loadFromJson(gameJson);
						callback.onComplete(SimpleAPIStatus.success, null, newGame);
					} 
					catch (JSONException e) {
						e.printStackTrace();
						callback.onComplete(SimpleAPIStatus.error, new Error(ErrorMap.SERVER_UNEXPECTED_RESPONSE), null);
					}
				}

				@Override
				public void onError(Error error, JSONObject json) {
					Logger.error("RalnevanJsonHttpResponseHandler", "Error response: " + json.toString(), error);
					callback.onComplete(SimpleAPIStatus.error, error, null);
				}
			});
		} catch (InvalidCredentialsConfigurationException invalidException) {
			callback.onComplete(SimpleAPIStatus.error, new Error(ErrorMap.COMMON_APIINVALID_SESSION), null);
		}
	}
	
	public static void getCurrentGame(final IGetCurrentGameCallback callback) {
		// The app key doubles as the id of the running game.
		String gameId = Ralnevan.getInstance().getAppKey();
		
		getGame(gameId, new IGetGameCallback() {
			public void onComplete(SimpleAPIStatus status, Error error,
					Game game) {
				// Status, error and game are passed through unchanged.
				callback.onComplete(status, error, game);
			}

		});		
	}

	public static void openInMarket(Context context, Game game) 
	throws Error {
		try {
			Intent i = new Intent(Intent.ACTION_VIEW);
			Uri uri = new Uri.Builder().scheme("market").authority("details")
					.appendQueryParameter("id", game.getMarketId()).build();

			Logger.debug("Games","Open game in market:" + uri.toString());
			
			i.setData(uri);

			// With no activity on the device that handles the market scheme, this throws
			// ActivityNotFoundException.
			context.startActivity(i);
		}
		catch(ActivityNotFoundException anfe) {
			// The cause is kept, so callers see both the mapped error and the original exception.
			throw new Error(ErrorMap.GAME_NOT_OPENED_IN_MARKET, anfe);
		}
	}


	
}
