/*
 * Holds the session check and Error factories that the social API classes reach through their
 * nested __private classes. The session check delegates to Ralnevan's own state, and each factory
 * returns a new Error on every call, so callers can set a cause without affecting others.
 */
package com.ralnevan.global.android.social.common;

import com.ralnevan.annotations.proguard.PrivateAPI;
import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;

public abstract class CommonAPIBase {
	@PrivateAPI
	public static class __private {
		
		public static boolean isSessionValid()
		{
			// Session validity is taken from Ralnevan's own session state.
			return Ralnevan.__private.isSessionReady();
		}
		
	protected static Error createNotInitializedError() {
			return new Error(ErrorMap.RALNEVAN_NOT_INITIALIZED);
		}		

		public static Error createInvalidSessionError() {
			return new Error(ErrorMap.COMMON_APIINVALID_SESSION);
		}

		protected static Error createSessionError() {
			return new Error(ErrorMap.COMMON_APIINVALID_SESSION);
		}
	}
}
