/*
 * Asks the social server to authorize a token and reports back a verifier string. The handler form
 * checks the shared session, then passes the token with the network handler, server URL and app
 * key to AuthRequest. The callback form adapts that handler into a status, error and verifier
 * triple, with the verifier null on error.
 */
package com.ralnevan.global.android.social.common;

import com.ralnevan.annotations.proguard.PublicAPI;
import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.support.Logger;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.social.util.IRalnevanHttpResponseHandler.OnAuthorizeTokenResponseHandler;
import com.ralnevan.global.android.social.util.InvalidParameterException;
import com.ralnevan.ww.android.social.AuthRequest;

@PublicAPI
public final class Auth extends CommonAPIBase {

	@PublicAPI
	public static interface IAuthorizeTokenCallback {
		
		public void onComplete(SimpleAPIStatus status, Error error, String verifier);
	}

	public static void authorizeToken(String token, final OnAuthorizeTokenResponseHandler responseHandler) 
	{
		// Validate session token
		if (!__private.isSessionValid()) {
			// Uses the shared factory, which yields the same COMMON_APIINVALID_SESSION error the
			// other classes construct directly.
			Error error = __private.createInvalidSessionError();
			responseHandler.onError(error);
			return;
		}
		
		try {
			AuthRequest.authorizeToken(token,
					Ralnevan.__private.createDefaultNetworkHandler(),
					Ralnevan.__private.getSocialServerUrl2(),
					Ralnevan.getInstance().getAppKey(),
					responseHandler);
		} catch (InvalidParameterException e) {
			// Invalid arguments reach the handler with the exception as cause, after being logged
			// under the tag "Auth".
			Error error = new Error(ErrorMap.COMMON_APIMETHOD_INVALID_ARGUMENT);
			error.setCause(e);
			Logger.info("Auth",error.getDescription(), error);
			responseHandler.onError(error);
		}
	}
	
	public static void authorizeToken(String token, final IAuthorizeTokenCallback onComplete) {
		authorizeToken(token, new OnAuthorizeTokenResponseHandler() {
			@Override
			public void onError(Error error) {
				onComplete.onComplete(SimpleAPIStatus.error, error, null);
			}
			
			@Override
			public void onComplete(String verifier) {
				onComplete.onComplete(SimpleAPIStatus.success, null, verifier);
			}
		});
	}
}
