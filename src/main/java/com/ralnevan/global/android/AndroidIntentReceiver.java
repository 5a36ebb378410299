/*
 * Logs the action of every broadcast it receives and adds a warning when the action reports that
 * the device has no Google account, which blocks registration for notifications; no other action
 * is handled.
 */
package com.ralnevan.global.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ralnevan.global.android.support.Logger;

public class AndroidIntentReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Logger.debug("AndroidIntentReceiver", "Received an intent: " + intent.getAction());
		
		if (intent.getAction().equals("com.google.android.gsf.LOGIN_ACCOUNTS_MISSING")) {
			Logger.warn("AndroidIntentReceiver", "No Google account has been set up on this device. Can't register for notifications");
		}
	}

}
