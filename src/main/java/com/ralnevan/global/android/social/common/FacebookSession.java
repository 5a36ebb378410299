/*
 * Keeps one static Facebook SDK session for the app and connects it to the app's own login,
 * registration and account linking. init restores a saved access token from private preferences.
 * login and ensureLoggedIn either reuse a valid session or store a pendingResult and start
 * FacebookInitActivity; that flow ends in authorize's listener, which hands the outcome to the
 * stored callback. A successful "me" request is cached in userProfile and reused by later login,
 * register and linkAccount calls, while logout clears that cache and the saved token. The request
 * and dialog helpers wrap AsyncFacebookRunner and Facebook.dialog, turning replies into JSON and
 * failures into Error values with ErrorMap codes. All state is static, so init or setFacebook must
 * run before most calls, or they report FACEBOOK_INVALID_SESSION or MISSING_DATA.
 */
package com.ralnevan.global.android.social.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.text.TextUtils;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.AsyncFacebookRunner.RequestListener;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.Facebook.DialogListener;
import com.facebook.android.FacebookError;
import com.ralnevan.android.analytics.IEventReporter;
import com.ralnevan.android.analytics.internal.AnalyticsEvent;
import com.ralnevan.annotations.proguard.PrivateAPI;
import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.support.Logger;
import com.ralnevan.global.android.data.FacebookUser;
import com.ralnevan.global.android.data.Game;
import com.ralnevan.global.android.data.UserData;
import com.ralnevan.global.android.lang.CancelableAPIStatus;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.social.util.IRalnevanHttpResponseHandler;
import com.ralnevan.global.android.social.util.InvalidConfigurationException;
import com.ralnevan.global.android.social.util.SocialAccount;
import com.ralnevan.us.android.data.MBUUser;
import com.ralnevan.us.android.data.RewardCampaignCode;
import com.ralnevan.us.android.data.SessionData;
import com.ralnevan.ww.android.network.HttpRequest;
import com.ralnevan.ww.android.network.HttpResponseHandler;
import com.ralnevan.ww.android.network.HttpClient;
import com.ralnevan.ww.android.network.lang.InvalidCredentialsConfigurationException;
import com.ralnevan.ww.android.network.util.Credentials;
import com.ralnevan.ww.android.network.util.AuthUtils;
import com.ralnevan.ww.android.social.SessionAuthenticator;
import com.ralnevan.ww.android.social.SessionAuthenticator.RegistrationCallback;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.CookieStore;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * NotPublicAPI
 */
@PrivateAPI
public class FacebookSession {

	public static final String TAG = "FacebookSession";
	
	/**
	 * The shared SDK object stays null until init or setFacebook sets it, and each request and
	 * dialog helper checks it before use.
	 */
	private static Facebook facebook = null;
	/**
	 * Receives the "code" entry of the last completed authorization bundle, when that bundle has
	 * one.
	 */
	private static String authCode = null;
	/**
	 * Set on each init call; authorize writes the array back after making sure it includes
	 * "email", so the added entry persists for later authorizations.
	 */
	private static String[] permissions = null;
	/**
	 * login or ensureLoggedIn sets this callback just before starting FacebookInitActivity, and
	 * authorize's listener delivers the outcome to it. Only the most recent caller's callback is
	 * held.
	 */
	private static FBRequestResult pendingResult = null;
	/**
	 * The cached "me" profile. fetchUserProfile fills it, logout resets it to null, and register
	 * and linkAccount read fields from it.
	 */
	private static JSONObject userProfile = null;
	/**
	 * Opened by init. logout and the re-authorization callbacks write the token through it, so
	 * init must have run before they fire.
	 */
	private static SharedPreferences prefs;
	/**
	 * The context from the last init call. login starts FacebookInitActivity from it, and the feed
	 * dialogs read their string resources through it.
	 */
	private static Context context = null;
	
	/**
	 * Once this has run, init keeps the supplied object instead of creating a new one from its
	 * appId.
	 */
	public static void setFacebook(Facebook fb) {
		facebook = fb;
	}

	public static JSONObject getUserProfile() {
		return userProfile;
	}
	
	/**
	 * The SDK object is created only once, so a later call with a different appId still uses the
	 * first object. The permissions and context are replaced on every call.
	 */
	public static void init(Context context, String appId, String[] permissions) {
		if(facebook == null) {
			Logger.debug(TAG, "Creating new Facebook object");
			facebook = new Facebook(appId);
		}
		FacebookSession.permissions = permissions;
		
		FacebookSession.context = context;
		
		prefs = context.getSharedPreferences("FBPrefs", Context.MODE_PRIVATE);

		// The saved token and expiry are restored before the validity check below, so a session
		// saved before a restart can count as valid here.
		String access_token = prefs.getString("fb_access_token", null);
		long expires = prefs.getLong("fb_access_expires", 0);
		// A null token or a zero expiry means nothing was saved, and in that case the SDK's
		// current values are left as they are.
		if (access_token != null) {
			facebook.setAccessToken(access_token);
		}
		if (expires != 0) {
			facebook.setAccessExpires(expires);
		}
		
		if(facebook.isSessionValid()) {
			// If the session is already valid, do something random to determine if the user still has permissions.
			Logger.debug(TAG, "Valid session found, doing random fb network call to see if the user logged out / revoked permissions");
			// The callbacks are empty, but fetchUserProfile still caches the profile on success.
			// If the Graph reply carries an error object, it clears the SDK token and expiry, so
			// later validity checks return false.
			fetchUserProfile(new FBRequestResult() {
				@Override
				public void onSuccess(JSONObject user) {
				}
				@Override
				public void onError(Error error) {
				}
				@Override
				public void onCancel() {
				}
			});

			// The null listener means the outcome of the extension is not observed here.
			facebook.extendAccessTokenIfNeeded(context, null);
		}
	}
	
	/**
	 * Must be called only after pendingResult is set, because every branch of the listener
	 * forwards to it. login and ensureLoggedIn set it before starting FacebookInitActivity.
	 * request is the request code that the SDK later matches in handleAuthResult.
	 */
	public static void authorize(final FacebookInitActivity activity, final int request) {
		DialogListener listener = new DialogListener() {
			@Override
	        public void onComplete(Bundle values) {
	        	JSONObject result = new JSONObject();
	        	try {
		        	// Bundle values are copied without conversion. If a put fails, the exception
		        	// is printed, the remaining keys are skipped and the partial object is still
		        	// delivered.
		        	for(String key : values.keySet()) {
		        		result.put(key, values.get(key));
		        	}
	        	} catch(JSONException ex) {
	        		ex.printStackTrace();
	        	}
	        	// The activity is told to finish before the token is extended and the pending
	        	// callback runs.
	        	activity.finishIfNoResult();
	        	Logger.debug(TAG, "Facebook auth complete. Extending access token if needed");
				facebook.extendAccessTokenIfNeeded(activity, null);
	        	pendingResult.onSuccess(result);
	        }

			@Override
			public void onFacebookError(FacebookError e) {
				Logger.debug(TAG, "Facebook auth error: " + e);
				pendingResult.onError(new Error(ErrorMap.FACEBOOK_ERROR, e));
			}

	        @Override    
	        public void onError(DialogError e) {
	        	Logger.debug(TAG, "Facebook auth error: " + e);
	        	pendingResult.onError(new Error(ErrorMap.FACEBOOK_ERROR, e));
	        }

	        @Override
	        public void onCancel() {
	        	Logger.debug(TAG, "Facebook auth cancel");
	        	pendingResult.onCancel();
	        }
		};

	    // Makes sure "email" is always requested. A null array becomes {"email"}, and
	    // {"user_birthday"} becomes {"user_birthday", "email"}.
	    if (permissions == null) {
	        permissions = new String[] {
	            "email"
	        };
	    }
	    else {
	        boolean hasEmail = false;
	        List<String> perms = new ArrayList<String>();
	        for (String x: permissions) {
	            if (x.equals("email")) {
	                hasEmail = true;
	            }
	            perms.add(x);
	        }
	        
	        if (!hasEmail) {
	            perms.add("email");
	        }
	        
	        // toArray fills the existing array when the list fits in it. When "email" was added
	        // the list is one entry longer, so a new array is allocated and stored back.
	        permissions = perms.toArray(permissions);
	    }
	    
        Logger.debug(TAG, "Authorizing Facebook with permissions: " + TextUtils.join(", ", permissions));
	    facebook.authorize(activity, permissions, request, listener);
	}
	
	/**
	 * The hosting activity must call this from its activity-result callback so the SDK can
	 * complete authorize and fire the listener built there.
	 */
	public static void handleAuthResult(int requestCode, int resultCode, Intent data) {
		Logger.debug(TAG, "Facebook auth callback");
		facebook.authorizeCallback(requestCode, resultCode, data);
	}
	
	/**
	 * A cached profile is returned synchronously with no network call. Otherwise a "me" request is
	 * made and its reply is checked for an error object before it is cached.
	 */
	private static void fetchUserProfile(final FBRequestResult result) {
		if(userProfile != null) {
			result.onSuccess(userProfile);
			return;
		}
		
		requestPath("me", new FBRequestResult() {
			@Override
			public void onSuccess(JSONObject response) {
				Logger.debug(TAG, "FB login response: " + response);
				JSONObject err;
				try {
					// An error object means the token is no longer usable. Clearing the token and
					// expiry makes isSessionValid false, so the next login or ensureLoggedIn goes
					// through authorization again.
					if ((err = response.optJSONObject("error")) != null) {
						facebook.setAccessExpires(0);
						facebook.setAccessToken(null);
						// If the error object has no "message", getString throws and PARSE_ERROR
						// is reported, even though the token has already been cleared.
						String errMsg = err.getString("message");
						// The message text only picks which line is logged. Both cases, and any
						// other message, report FACEBOOK_INVALID_SESSION.
						if (errMsg.indexOf("has not authorized") != -1) {
							Logger.debug(TAG, "User has revoked permissions, re-authorize");
						} else if (errMsg.indexOf("The session is invalid") != -1) {
							Logger.debug(TAG, "User has logged out, re-authorize");
						}
						result.onError(new Error(ErrorMap.FACEBOOK_INVALID_SESSION));
						return;
					} 
					
					Logger.debug(TAG, "Login success");
					userProfile = response;
					result.onSuccess(response);
				} catch(JSONException ex) {
					ex.printStackTrace();
					result.onError(new Error(ErrorMap.PARSE_ERROR));
				}							
			}
			@Override
			public void onError(Error error) {
				Logger.debug(TAG, "Error logging in: " + error);
				if (result != null) {
					result.onError(error);
				}
			}
			@Override
			public void onCancel() {
				if (result != null) {
					result.onCancel();
				}
			}
		});
	}

	public static void revokePermissions(final Context context, final FBRequestResult result) {
		// On success the flow continues into logout with the same result object, so the caller's
		// onSuccess receives logout's reply rather than the reply to the DELETE request.
		requestMethod("/me/permissions", new Bundle(), "DELETE", new FBRequestResult() {
			@Override
			public void onError(Error error) {			
				result.onError(error);
			}
			@Override
			public void onSuccess(JSONObject json) {
				logout(context, result);
			}
			@Override
			public void onCancel() {
				result.onCancel();
			}
		}, null);
	}
	
	/**
	 * When nothing has been initialized yet, init runs with the configured app id and no
	 * permissions. Only a completed logout clears the cached profile and the saved token; every
	 * failure path leaves both in place.
	 */
	public static void logout(final Context context, final FBRequestResult result) {
		if(facebook == null) {
			init(context, Ralnevan.__private.getFacebookAppId(), null);
		}
		new AsyncFacebookRunner(facebook).logout(context, new RequestListener() {
			@Override
			public void onComplete(String response, Object o) {
				userProfile = null;

				// Storing a null string removes the key, and init treats an expiry of 0 as absent,
				// so the next init restores nothing. commit writes synchronously before the result
				// callback runs.
				Editor editor = prefs.edit();
				editor.putString("fb_access_token", null);
				editor.putLong("fb_access_expires", 0);
				editor.commit();
										
				// A reply that is not a JSON object still counts as success, but onSuccess
				// receives null instead of an object.
				try {
					JSONObject responseJson = new JSONObject(response);
					result.onSuccess(responseJson);
				} catch (JSONException ex) {
					result.onSuccess(null);
					Logger.debug(TAG, "Couldn't JSONify '" + response + "'");
					ex.printStackTrace();
				}
			}

			@Override
			public void onIOException(IOException error, Object o) {
				result.onError(new Error(ErrorMap.FACEBOOK_ERROR,error));
			}

			@Override
			public void onFileNotFoundException(FileNotFoundException error,
					Object o) {
				result.onError(new Error(ErrorMap.FACEBOOK_ERROR,error));
			}

			@Override
			public void onMalformedURLException(MalformedURLException error, Object o) {
				result.onError(new Error(ErrorMap.FACEBOOK_ERROR,error));
			}

			@Override
			public void onFacebookError(FacebookError error, Object o) {
				result.onError(new Error(ErrorMap.FACEBOOK_ERROR,error));
			}
		});
	}

	/**
	 * Needs the SDK object, a cached profile and a current user. If any one of them is missing,
	 * MISSING_DATA is reported and no request is sent.
	 */
	public static void linkAccount(final IRalnevanHttpResponseHandler.__private.OnLinkUserResponseHandler handler) {
		if(facebook == null) {
			handler.onError(new Error(ErrorMap.MISSING_DATA));
			return;
		}
	
		if(userProfile == null) {
			handler.onError(new Error(ErrorMap.MISSING_DATA));
			return;
		}
		
		MBUUser user = (MBUUser) Ralnevan.__private.getSession().getCurrentUser();
		if(user == null) {
			handler.onError(new Error(ErrorMap.MISSING_DATA));
			return;
		}

		try {
			HttpClient ralnevanHandler = Ralnevan.__private.createDefaultNetworkHandler().getClient(1);
			// The credentials are built from getSocialServerUrl2 and the app key. If that
			// configuration is invalid, the catch below reports RALNEVAN_NOT_INITIALIZED.
			Credentials credentials = AuthUtils.createCredentials(Ralnevan.__private.getSocialServerUrl2(), Ralnevan.getInstance().getAppKey());
			ralnevanHandler.setCredentials(credentials);
			
			HttpRequest req = new HttpRequest();
			req.setMethod("PUT");
			// The Ralnevan user id forms the whole path; the account details travel as query
			// parameters.
			req.setPath("/" + user.getId());
			
			// If the cached profile has no "id", getString throws and the catch below reports
			// MISSING_DATA.
			SocialAccount account = new SocialAccount(userProfile.getString("id"), facebook.getAccessToken(), "facebook");
			req.addQueryParam("social_account[social_type]",account.getType());
			req.addQueryParam("social_account[social_id]",account.getId());
			req.addQueryParam("social_account[social_token]",account.getToken());
			
			ralnevanHandler.send(req, new HttpResponseHandler() {
				@Override
				public void onSuccess(String response) {
					// The base handler runs first, then the caller is notified, and the success is
					// logged only after that.
					super.onSuccess(response);
					handler.onComplete();
					Logger.debug(TAG, "Link account success! " + response);
				}
				@Override
				public void onFailure(Throwable error, String response) {
					super.onFailure(error, response);
					Logger.debug(TAG, "Failed to link accounts: " + response);
					handler.onError(new Error(ErrorMap.FACEBOOK_ERROR, error));
				}
			});
			
		} catch (InvalidCredentialsConfigurationException e) {
			e.printStackTrace();
			handler.onError(new Error(ErrorMap.RALNEVAN_NOT_INITIALIZED, e));
		} catch (JSONException e) {
			e.printStackTrace();
			handler.onError(new Error(ErrorMap.MISSING_DATA, e));
		}
	}
	
	/**
	 * Receives the outcome of one request as a parsed JSON object, an Error, or a cancel. The
	 * Graph request helpers never call onCancel; it comes only from the authorization and dialog
	 * flows.
	 */
	@PrivateAPI
	public static interface FBRequestResult {
		
		public void onSuccess(JSONObject response);
		public void onError(Error error);
		public void onCancel();
		
	}
	
	/**
	 * The array form used only by requestQuery. It has no cancel case because a query either
	 * completes or fails.
	 */
	@PrivateAPI
	public static interface FBQueryRequestResult {
		
		public void onSuccess(JSONArray response);
		public void onError(Error error);
		
	}

	/**
	 * Sends a request made of parameters only, with no Graph path.
	 */
	public static void requestGraph(Bundle params, final FBRequestResult result) {
		if(facebook == null) {
			result.onError(new Error(ErrorMap.FACEBOOK_INVALID_SESSION));
			return;
		}
		new AsyncFacebookRunner(facebook).request(params, createListener(result));
	}
	
	public static void requestPath(String path, final FBRequestResult result) {
		if(facebook == null) {
			result.onError(new Error(ErrorMap.FACEBOOK_INVALID_SESSION));
			return;
		}
		// The path is relative to the Graph root; fetchUserProfile passes "me".
		new AsyncFacebookRunner(facebook).request(path, createListener(result));
	}
	
	public static void requestWithParams(String path, Bundle params, final FBRequestResult result) {
		if(facebook == null) {
			result.onError(new Error(ErrorMap.FACEBOOK_INVALID_SESSION));
			return;
		}
		new AsyncFacebookRunner(facebook).request(path, params, createListener(result));
	}
	
	/**
	 * Here the reply is parsed as an array. A body that does not parse as a JSON array, such as an
	 * object, is delivered as a successful empty array.
	 */
	public static void requestQuery(String path, Bundle params, final FBQueryRequestResult result) {
		if(facebook == null) {
			result.onError(new Error(ErrorMap.FACEBOOK_INVALID_SESSION));
			return;
		}
		new AsyncFacebookRunner(facebook).request(path, params, new RequestListener() {
			@Override
			public void onComplete(String response, Object o) {
				try {
					JSONArray responseJson = new JSONArray(response);
					result.onSuccess(responseJson);
				} catch (JSONException ex) {
					result.onSuccess(new JSONArray());
				}
			}

			@Override
			public void onIOException(IOException error, Object o) {
				result.onError(new Error(ErrorMap.FACEBOOK_ERROR,error));
			}

			@Override
			public void onFileNotFoundException(FileNotFoundException error,
					Object o) {
				result.onError(new Error(ErrorMap.FACEBOOK_ERROR,error));
			}

			@Override
			public void onMalformedURLException(MalformedURLException error, Object o) {
				result.onError(new Error(ErrorMap.FACEBOOK_ERROR,error));
			}

			@Override
			public void onFacebookError(FacebookError error, Object o) {
				result.onError(new Error(ErrorMap.FACEBOOK_ERROR,error));
			}
		});
	}
	
	/**
	 * method sets the HTTP verb; revokePermissions passes "DELETE". state is passed to the
	 * listener's Object argument, which createListener ignores.
	 */
	public static void requestMethod(String path, Bundle params, String method, final FBRequestResult result, Object state) {
		if(facebook == null) {
			result.onError(new Error(ErrorMap.FACEBOOK_INVALID_SESSION));
			return;
		}
		new AsyncFacebookRunner(facebook).request(path, params, method, createListener(result),state);
	}
	
	/**
	 * All four SDK failure callbacks map to FACEBOOK_ERROR wrapping the exception. A body that
	 * does not parse as a JSON object, such as a bare true, is delivered as a successful empty
	 * object.
	 */
	private static RequestListener createListener(final FBRequestResult result) {
		return new RequestListener() {
			@Override
			public void onComplete(String response, Object o) {
				try {
					JSONObject responseJson = new JSONObject(response);
					result.onSuccess(responseJson);
				} catch (JSONException ex) {
					result.onSuccess(new JSONObject());
				}
			}

			@Override
			public void onIOException(IOException error, Object o) {
				result.onError(new Error(ErrorMap.FACEBOOK_ERROR,error));
			}

			@Override
			public void onFileNotFoundException(FileNotFoundException error,
					Object o) {
				result.onError(new Error(ErrorMap.FACEBOOK_ERROR,error));
			}

			@Override
			public void onMalformedURLException(MalformedURLException error, Object o) {
				result.onError(new Error(ErrorMap.FACEBOOK_ERROR,error));
			}

			@Override
			public void onFacebookError(FacebookError error, Object o) {
				result.onError(new Error(ErrorMap.FACEBOOK_ERROR,error));
			}
		};
	}
	
	/**
	 * The action names the SDK dialog to open, and the result comes back through
	 * createDialogListener.
	 */
	public static void showDialog(Context context, String action, final FBRequestResult result) {
		if(facebook == null) {
			result.onError(new Error(ErrorMap.FACEBOOK_INVALID_SESSION));
			return;
		}
		facebook.dialog(context, action, createDialogListener(result));
	}
	
	public static void showDialogWithParams(Context context, String action, Bundle params, final FBRequestResult result) {
		if(facebook == null) {
			result.onError(new Error(ErrorMap.FACEBOOK_INVALID_SESSION));
			return;
		}
		facebook.dialog(context, action, params, createDialogListener(result));
	}
	
	/**
	 * Unlike authorize, each bundle value is stored as its toString() form. SDK and dialog errors
	 * both map to INVALID_DATA rather than FACEBOOK_ERROR.
	 */
	private static DialogListener createDialogListener(final FBRequestResult result) {
		return new DialogListener() {
			@Override
			public void onComplete(Bundle values) {
				JSONObject response = new JSONObject();
				try {
					for (String key : values.keySet()) {
						response.put(key, values.get(key).toString());
					}
				} catch (JSONException ex) {
					ex.printStackTrace();
				}
				result.onSuccess(response);
			}
			@Override
			public void onFacebookError(FacebookError error) {
				result.onError(new Error(ErrorMap.INVALID_DATA, error));
			}
			@Override
			public void onError(DialogError error) {
				result.onError(new Error(ErrorMap.INVALID_DATA, error));
			}
			@Override
			public void onCancel() {
				result.onCancel();
			}
		};
	}
	
	/**
	 * There are three paths. With no SDK object it fails at once; unlike logout and
	 * ensureLoggedIn, it does not call init. With an invalid session it authorizes first. With a
	 * valid session it goes straight to the profile.
	 */
	public static void login(final RegistrationCallback callback) {
		if(facebook == null) {
			callback.onError(new Error(ErrorMap.FACEBOOK_INVALID_SESSION));
		} else {
			if(!facebook.isSessionValid()) {
				Logger.debug(TAG, "No valid session found, re-authorizing");
				// On success this callback saves the new token, fetches the profile, and then logs
				// in with the token, the profile id and the email.
				pendingResult = new FBRequestResult() {
					@Override
					public void onSuccess(JSONObject response) {
						try {
							// A missing "code" is only logged, and login continues with the token
							// the SDK already holds.
							authCode = response.getString("code");
						} catch (JSONException e) {
							e.printStackTrace();
							Logger.error(TAG, "Unable to get code",e);
						}
						// Saving the new token and expiry lets init restore this session after a
						// restart.
						Editor editor = prefs.edit();
						editor.putString("fb_access_token", facebook.getAccessToken());
						editor.putLong("fb_access_expires", facebook.getAccessExpires());
						editor.commit();
						fetchUserProfile(new FBRequestResult() {
							@Override
							public void onSuccess(JSONObject userProfile) {
								try {
									// A profile without "email" makes getString throw, and the
									// caller receives MISSING_DATA.
									Ralnevan.__private.loginWithAccessToken(facebook.getAccessToken(), userProfile.getString("id"), userProfile.getString("email"), "facebook", callback);
								} catch (InvalidConfigurationException ex) {
									ex.printStackTrace();
									if (callback != null) {
										callback.onError(new Error(ErrorMap.INVALID_DATA, ex));
									}
								} catch (JSONException ex) {
									ex.printStackTrace();
									if (callback != null) {
										callback.onError(new Error(ErrorMap.MISSING_DATA, ex));
									}
								}
							}
							@Override
							public void onError(Error error) {
								callback.onError(error);
							}
							@Override
							public void onCancel() {
								callback.onCancel();
							}
						});
					}
					@Override
					public void onError(Error error) {
						callback.onError(error);
					}
					@Override
					public void onCancel() {
						callback.onCancel();
					}
				};

				// The activity is started from the context stored by init, so init must have run
				// first.
				Intent intent = new Intent(context, FacebookInitActivity.class);
				context.startActivity(intent);
				return;
			}

			// The session is already valid, so only the profile is needed; a cached profile skips
			// the network entirely.
			fetchUserProfile(new FBRequestResult() {
				@Override
				public void onSuccess(JSONObject userProfile) {
					try {
						Ralnevan.__private.loginWithAccessToken(facebook.getAccessToken(), userProfile.getString("id"), userProfile.getString("email"), "facebook", callback);
					} catch (InvalidConfigurationException ex) {
						ex.printStackTrace();
						if (callback != null) {
							callback.onError(new Error(ErrorMap.INVALID_DATA, ex));
						}
					} catch (JSONException ex) {
						ex.printStackTrace();
						if (callback != null) {
							callback.onError(new Error(ErrorMap.MISSING_DATA, ex));
						}
					}
				}
				@Override
				public void onError(Error error) {
					callback.onError(error);
				}
				@Override
				public void onCancel() {
					callback.onCancel();
				}
			});
		}
	}

	/**
	 * Builds the new user from the cached profile. "email" and "id" are required, and a missing
	 * one reports MISSING_DATA. The first and last names default to empty strings.
	 */
	public static void register(final String nickname, final boolean termsAccepted, final IRalnevanHttpResponseHandler.OnLoginResponseHandler handler) {
		try {
			SessionAuthenticator service = Ralnevan.__private.getSocialSession();
			MBUUser user = new MBUUser();
			user.setNickname(nickname);
			user.setEmail(userProfile.getString("email"));
			user.setFirstName(userProfile.optString("first_name", ""));
			user.setLastName(userProfile.optString("last_name", ""));
			user.setTermsAccepted(termsAccepted);
			// optString returns an empty string when the key is absent, so the length check also
			// covers a profile without a birthday.
			String birthday = userProfile.optString("birthday");
			if (birthday == null || birthday.length() == 0) {
				birthday = "1980-1-1";
			} else {
				// MM/DD/YYYY -> YYYY-MM-DD. A user who hides part of it shows MM/DD or YYYY; the
				// default date fills the rest.
				String[] bits = birthday.split("/");
				// For example, "03/14/1990" becomes "1990-03-14", "03/14" becomes "1980-03-14",
				// and "1990" becomes "1990-1-1". Month and day keep whatever zero padding they
				// arrived with.
				if (bits.length == 2) {
					bits = new String[] {bits[0], bits[1], "1980"};
				} else if (bits.length == 1) {
					bits = new String[] {"1", "1", bits[0]};
				}
				birthday = bits[2] + "-" + bits[0] + "-" + bits[1];
			}
			user.setBirthday(birthday);
			SocialAccount account = new SocialAccount(userProfile.getString("id"), facebook.getAccessToken(), "facebook");
			service.register(user, account, new RegistrationCallback() {
				@Override
				public void onComplete(SessionData sessionData, Credentials credentials, CookieStore cookieStore) {
					Logger.debug(TAG, "Registration complete: " + sessionData.user);
					handler.onComplete(sessionData.user);
				}
				
				@Override
				public void onCancel() {
					Logger.debug(TAG, "Registration cancelled");
					handler.onCancel();
				}
				
				// The extra user data is dropped; only the error reaches the handler.
				@Override
				public void onUserDataError(Error error, UserData extraData) {
					handler.onError(error);
				}
				
				@Override
				public void onError(Error error) {
					Logger.debug(TAG, "Registration error:" + error);
					handler.onError(error);
				}
			});
		} catch(InvalidConfigurationException ex) {
			Logger.error(TAG, "Invalid configuration creating new login handler", ex);
			handler.onError(new Error(ErrorMap.INVALID_CONFIGURATION));
		} catch(JSONException ex) {
			Logger.error(TAG, "JSONException - userdata incomplete", ex);
			handler.onError(new Error(ErrorMap.MISSING_DATA));
		}
		
	}
		
	/**
	 * The result of ensureLoggedIn. The error is null only on success, and a user cancel arrives
	 * as an error status with FACEBOOK_CANCEL.
	 */
	public static interface LoginCallback {
		void onResult(SimpleAPIStatus status, Error error);
	}
	
	@PrivateAPI
	public static interface IGetFriendsCallback {
		/**
		 * SimpleAPIStatus.success
		 * error is null.
		 * 
		 * SimpleAPIStatus.error
		 * null: List of results
		 * 
		 * @param status An APIStatus indicating success or error.
		 * @param error If unsuccessful, an error description. Otherwise, null.
		 * @param user If successful, the resulting Facebook users. Otherwise, null.
		 */
		void onResult(SimpleAPIStatus status, Error error, List<FacebookUser> user);
	}
	
	/**
	 * LIMIT takes the offset first and the count second. For example, count 20 and offset 40 give
	 * "LIMIT 40,20", which is rows 41 to 60 sorted by name.
	 */
	public static void getFriends(int count, int offset, final IGetFriendsCallback callback) {
		
		String fql = String.format(
				"SELECT name, pic, uid FROM user WHERE uid IN ( SELECT uid2 FROM friend WHERE uid1 = me() ) ORDER BY name ASC LIMIT %d,%d"
				, offset, count);
		Bundle params = new Bundle();
		params.putString("method", "fql.query");
		params.putString("query", fql);
		
		// A null path with a "method" parameter sends the query as a method call rather than a
		// Graph path request.
		FacebookSession.requestQuery(null, params, new FacebookSession.FBQueryRequestResult() {
			
			@Override
			public void onSuccess(JSONArray array) {
				List<FacebookUser> friends = new ArrayList<FacebookUser>();
				try{
					// If any row lacks uid, name or pic, the whole page fails with
					// SERVER_UNEXPECTED_RESPONSE; no partial list is returned.
					for(int n=0;n<array.length();n++){
						JSONObject friendJson = array.getJSONObject(n);
						FacebookUser user = new FacebookUser();
						user.setUid(friendJson.getString("uid"));
						user.setName(friendJson.getString("name"));
						user.setPicture(friendJson.getString("pic")); 
						friends.add(user);				
					}		
					callback.onResult(SimpleAPIStatus.success, null, friends);
				}
				catch(JSONException ex){
					callback.onResult(SimpleAPIStatus.error, new Error(ErrorMap.SERVER_UNEXPECTED_RESPONSE, ex), null);
				}					
			}

			@Override
			public void onError(Error error) {
				callback.onResult(null, error, null);
			}
		});
	}
	
	/**
	 * Success comes with a null error. Cancel and error states both carry an Error.
	 */
	@PrivateAPI 
	public static interface IShowInviteDialogCallback {
		void onResult(CancelableAPIStatus status, Error error);
	}
	
	/**
	 * Success comes with a null error. Cancel and error states both carry an Error.
	 */
	@PrivateAPI
	public static interface IShowShareDialogCallback {
		void onResult(CancelableAPIStatus status, Error error);
	}
	
	/**
	 * Asks openViralChannel for the game and reward campaign first, and builds a feed dialog from
	 * them only on success. Any other status passes the channel's error straight to the callback.
	 */
	public static void showShareDialog(
			final Activity activity
			,final IShowShareDialogCallback callback){
		
		final DialogListener listener = new DialogListener(){
			@Override
			public void onFacebookError(FacebookError e) {
				// SDK errors map to SERVER_ERROR and dialog errors to UNKNOWN_ERROR, unlike
				// showInviteDialog, which uses FACEBOOK_ERROR for both.
				callback.onResult(CancelableAPIStatus.error, new Error(ErrorMap.SERVER_ERROR,e));
			}	
			@Override
			public void onError(DialogError e) {
				callback.onResult(CancelableAPIStatus.error, new Error(ErrorMap.UNKNOWN_ERROR,e));
			}
			
	        @Override
	        public void onComplete(Bundle values) {
	        	// The feed dialog can complete without posting; a bundle without "post_id" is
	        	// reported as a user cancel.
	        	final String post_id = values.getString("post_id");
	        	if (post_id == null) {
	        		callback.onResult(CancelableAPIStatus.cancel, new Error(ErrorMap.USER_CANCELLED));
	        	} else {
	        		callback.onResult(CancelableAPIStatus.success, null);
	        	}
			}
	        
	        @Override
	        public void onCancel() {
	        	callback.onResult(CancelableAPIStatus.cancel, new Error(ErrorMap.USER_CANCELLED));
	        }
		};
		
		Service.__private.openViralChannel("facebook", 
			new Service.__private.ViralChannelCallback(){

				@Override
				public void onComplete(SimpleAPIStatus status, Error error,
						final String id, final RewardCampaignCode rewardCampaignCode,
						final Game game) {
					if(status==SimpleAPIStatus.success){					
						// The dialog is opened inside runOnUiThread. If the activity is already
						// finishing, no dialog opens and the callback is not called.
						activity.runOnUiThread(new Runnable(){
							@Override
							public void run(){
								if( !activity.isFinishing()){									
									Bundle params = new Bundle();
									params.putString("link",  "http://ralnevan.com/games/" + game.getUrlName() + "/download" + "?utm_medium=Facebook&utm_campaign=Game+Invites&utm_source=Ralnevan+Client");
									params.putString("picture", game.getIconUrl()); 								
									// The name and caption come from string resources looked up by
									// name, with "__gamename__" replaced by the game's display
									// name. They are read through the context stored by init.
									params.putString("name", context.getString(Ralnevan.__private.getResourceId("fb_invite_name")).replace("__gamename__", game.getDisplayName()));
									params.putString("description", rewardCampaignCode.getMarketingCopy());						
									params.putString("caption", context.getString(Ralnevan.__private.getResourceId("fb_invite_caption")).replace("__gamename__", game.getDisplayName()));
									// The event is reported before the dialog opens; a failed
									// report is only logged and the dialog still opens.
									try {
										Ralnevan.__private.getEventReporter().report( 
												new AnalyticsEvent("facebookself", id, rewardCampaignCode.getCode()));
									} catch (IEventReporter.EventReportException e) {
										Logger.error(TAG, "Error sending event", e);
									}
									facebook.dialog(activity, "feed", params, listener);
								}
							}
						});	
					}else{
						callback.onResult(CancelableAPIStatus.error, error);
					}
				}
			}
		);
	}
	
	/**
	 * Follows the same steps as showShareDialog, but the post is addressed to userId, reports a
	 * "facebookfriend" event, and both cancel cases use FACEBOOK_CANCEL.
	 */
	public static void showInviteDialog(
			final Activity activity
			,final String userId
			,final IShowInviteDialogCallback callback){
		
		final DialogListener listener = new DialogListener(){
			@Override
			public void onFacebookError(FacebookError e) {
				callback.onResult(CancelableAPIStatus.error, new Error(ErrorMap.FACEBOOK_ERROR,e));
			}
			@Override
			public void onError(DialogError e) {
				callback.onResult(CancelableAPIStatus.error, new Error(ErrorMap.FACEBOOK_ERROR,e));
			}
			
	        @Override
	        public void onComplete(Bundle values) {
	        	final String post_id = values.getString("post_id");
	        	if (post_id == null) {	        		
	        		callback.onResult(CancelableAPIStatus.cancel, new Error(ErrorMap.FACEBOOK_CANCEL));
	    		} else {
	        		callback.onResult(CancelableAPIStatus.success, null);
	        	}
			}
	        
	        @Override
	        public void onCancel() {
	        	callback.onResult(CancelableAPIStatus.cancel, new Error(ErrorMap.FACEBOOK_CANCEL));
	        }
		};
		
		Service.__private.openViralChannel("facebook", 
			new Service.__private.ViralChannelCallback(){
				@Override
				public void onComplete(SimpleAPIStatus status, Error error,
						final String id, final RewardCampaignCode rewardCampaignCode,
						final Game game) {
					if(status==SimpleAPIStatus.success){					
						activity.runOnUiThread(new Runnable(){
							@Override
							public void run(){
								if( !activity.isFinishing()){									
									Bundle params = new Bundle();
									params.putString("link",  "http://ralnevan.com/games/" + game.getUrlName() + "/download" + "?utm_medium=Facebook&utm_campaign=Game+Invites&utm_source=Ralnevan+Client");
									params.putString("picture", game.getIconUrl()); 		
									params.putString("name", context.getString(Ralnevan.__private.getResourceId("fb_invite_name")).replace("__gamename__", game.getDisplayName()));
									params.putString("description", rewardCampaignCode.getMarketingCopy());						
									params.putString("caption", context.getString(Ralnevan.__private.getResourceId("fb_invite_caption")).replace("__gamename__", game.getDisplayName()));
									// "to" addresses the feed post to the given user id instead of
									// the current user's own feed.
									params.putString("to", userId);
									try {
										Ralnevan.__private.getEventReporter().report(
												new AnalyticsEvent("facebookfriend", id, rewardCampaignCode.getCode()));
									} catch (IEventReporter.EventReportException e) {
										Logger.error(TAG, "Error sending event", e);
									}
									facebook.dialog(activity, "feed", params, listener);
								}
							}
						});	
					}else{
						callback.onResult(CancelableAPIStatus.error, error);
					}
				}
			}
		);
	}

	/**
	 * Runs init if needed, then follows the same authorization and profile steps as login. Success
	 * only confirms that a profile is available, and a cancel at either stage is reported as an
	 * error status with FACEBOOK_CANCEL.
	 */
	public static void ensureLoggedIn(final Activity activity, final LoginCallback callback) {
		if(facebook == null) {
			init(activity, Ralnevan.__private.getFacebookAppId(), null);
		} 
		if(!facebook.isSessionValid()) {
			Logger.debug(TAG, "No valid session found, re-authorizing");
			pendingResult = new FBRequestResult() {
				@Override
				public void onSuccess(JSONObject response) {
					try {
						// Same flow as login, but success only confirms that a profile could be
						// fetched; no Ralnevan login is done.
						authCode = response.getString("code");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					Editor editor = prefs.edit();
					editor.putString("fb_access_token", facebook.getAccessToken());
					editor.putLong("fb_access_expires", facebook.getAccessExpires());
					editor.commit();
                    fetchUserProfile(new FBRequestResult() {
						@Override
						public void onSuccess(JSONObject userProfile) {
							callback.onResult(SimpleAPIStatus.success, null);
						}
						@Override
						public void onError(Error error) {
						    callback.onResult(SimpleAPIStatus.error, error);
						}
						@Override
						public void onCancel() {
						    callback.onResult(SimpleAPIStatus.error, new Error(ErrorMap.FACEBOOK_CANCEL));
						}
					});
				}
				@Override
				public void onError(Error error) {
				    callback.onResult(SimpleAPIStatus.error, error);
				}
				@Override
				public void onCancel() {
				    callback.onResult(SimpleAPIStatus.error, new Error(ErrorMap.FACEBOOK_CANCEL));
				}
			};

			// Here the activity passed in starts FacebookInitActivity, not the context stored by
			// init.
			Intent intent = new Intent(activity, FacebookInitActivity.class);
			activity.startActivity(intent);
			return;
		}

		fetchUserProfile(new FBRequestResult() {
			@Override
			public void onSuccess(JSONObject userProfile) {
			    callback.onResult(SimpleAPIStatus.success, null);
			}
			@Override
			public void onError(Error error) {
			    callback.onResult(SimpleAPIStatus.error, error);
			}
			@Override
			public void onCancel() {
			    callback.onResult(SimpleAPIStatus.error, new Error(ErrorMap.FACEBOOK_CANCEL));
			}
		});
	}

	@PrivateAPI
	public static interface IIsSessionValidCallback {
		/**
		 * A Result which will be passed to an IIsSessionValidCallback when a valid session check completes.
		 * 
		 * @param status An APIStatus indicating success or error.
		 * @param validSession Whether a valid Facebook session exists.
		 */
		void onResult(SimpleAPIStatus status, boolean validSession);
	}
	
	/**
	 * Answers synchronously without a network call, always with a success status. A missing SDK
	 * object counts as no session, and a token revoked on the server still reads as valid until
	 * fetchUserProfile clears it.
	 */
	public static void isSessionValid(IIsSessionValidCallback callback) {
		if(facebook == null) {
			callback.onResult(SimpleAPIStatus.success, false);
		} else {
			callback.onResult(SimpleAPIStatus.success, facebook.isSessionValid());
		}
	}
}
