/*
 * Callback that reports a boolean result, or an Error on failure.
 */
package com.ralnevan.global.android.social.util;

import com.ralnevan.global.android.lang.Error;

public interface BooleanResponseHandler {
	void onComplete(boolean p);
	void onError(Error error);
}
