/*
 * Coordinates one web dialog shown over an activity and turns its reply into a status, error and
 * result map for the caller. show checks a static running flag, then, on the UI thread, marks a
 * dialog as running, posts a visible notification, stores the callback and opens a
 * RalnevanWebDialog. handleResult later parses the reply map, posts a hidden notification, invokes
 * and clears the stored callback and resets the flag. While the flag is set,
 * dispatchActivityResult forwards activity results to the registered listener. All state is
 * static, so a single pending callback is tracked at a time.
 */
package com.ralnevan.ww.android.ui.mobageweb;

import android.app.Activity;
import android.content.Intent;

import com.ralnevan.global.android.lang.DismissableAPIStatus;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.support.Logger;
import com.ralnevan.global.android.notification.Notification;
import com.ralnevan.global.android.notification.NotificationCenter;
import com.ralnevan.global.android.notification.types.RalnevanUIVisibleNotification;

import java.util.HashMap;

public class RalnevanWebManager {

	static interface ActivityResultListener {
		void onActivityResult(int requestCode, int resultCode, Intent data);
	}

	public static enum Action {
		TEST, PROMOTIONS, LOGIN, LOGOUT, USER_UPGRADE, BANK, DEBIT, PROFILE, COMMUNITY;

		/**
		 * Maps each action to its string key; all nine actions have a branch, and the final branch
		 * returns an empty string.
		 */
		static String getValue(Action action) {
			if (action.equals(TEST)) {
				return "nativeTest";
			} else if (action.equals(PROMOTIONS)) {
				return "promotions";
			} else if (action.equals(LOGOUT)) {
				return "logout";
			} else if (action.equals(LOGIN)) {
				return "login";
			} else if (action.equals(DEBIT)) {
				return "debit";
			} else if (action.equals(USER_UPGRADE)) {
				return "userUpgrade";
			} else if (action.equals(BANK)) {
				return "bank";
			} else if (action.equals(PROFILE)) {
				return "profile";
			} else if (action.equals(COMMUNITY)) {
				return "community";
			} else {
				return "";
			}
		}
	}

	public static interface ResultCallback {
		public void onResult(DismissableAPIStatus status, Error error,
				HashMap<String, String> result);
	}

	private static final String TAG = RalnevanWebManager.class.getSimpleName();
	/**
	 * Set on the UI thread when a dialog opens and cleared only by handleResult, so a dialog that
	 * never reports back keeps later show calls rejected.
	 */
	private static boolean running = false;
	private static ActivityResultListener activityResultListener;
	private static ResultCallback pendingCallback;

	public static synchronized void show(final Activity activity,
			final RalnevanWebManager.Action action,
			final HashMap<String, String> params,
			final ResultCallback callback) {
		// Defaults closeable to true.
		RalnevanWebManager.show(activity, action, params, true, callback);
	}

	public static synchronized void show(final Activity activity,
			final RalnevanWebManager.Action action,
			final HashMap<String, String> params, final boolean closeable,
			final ResultCallback callback) {

		// A second request while a dialog is running fails at once with
		// UI_ACTIVITY_ALREADY_SHOWING and leaves the stored callback in place.
		if (running) {
			Logger.debug(TAG, "Already RalnevanWeb instance is running.");
			if (callback != null) {
				Logger.error(TAG, "Arealdy running Ralnevan UI.");
				Error error = new Error(ErrorMap.UI_ACTIVITY_ALREADY_SHOWING);
				callback.onResult(DismissableAPIStatus.error, error, null);
			}
			return;
		}

		activity.runOnUiThread(new Runnable() {
			public void run() {
				// No dialog is shown on a finishing activity; the caller gets UNKNOWN_ERROR and
				// running stays false.
				if (activity.isFinishing()) {
					Error error = new Error(ErrorMap.UNKNOWN_ERROR);
					if (callback != null) {
						callback.onResult(DismissableAPIStatus.error, error, null);
					}
				} else {
					running = true;
					RalnevanUIVisibleNotification notification = (RalnevanUIVisibleNotification) Notification.__private
							.createNotification("RalnevanUIVisible");
					notification.setVisible(true);
					NotificationCenter.__private.getInstance().postNotification(
							notification);

					// Stored before the dialog opens so that handleResult can reach it.
					pendingCallback = callback;

					RalnevanWebDialog w = new RalnevanWebDialog(activity, action,
							params, closeable);
					w.show();
				}
			}
		});
	}

	/**
	 * The status comes from the "status" entry: "success", "dismiss" or "error". Any other value
	 * leaves status null, a missing entry gives INVALID_URL_RESPONSE, and a null map gives
	 * UNKNOWN_ERROR.
	 */
	public static synchronized void handleResult(HashMap<String, String> result) {

		Error error = null;
		DismissableAPIStatus status = null;

		if (result != null) {
			String stats = result.get("status");
			if (stats != null) {
				if (stats.equals("success")) {
					status = DismissableAPIStatus.success;
				} else if (stats.equals("dismiss")) {
					status = DismissableAPIStatus.dismiss;
				} else if (stats.equals("error")) {
					status = DismissableAPIStatus.error;
				}
			} else {
				status = DismissableAPIStatus.error;
				error = new Error(ErrorMap.INVALID_URL_RESPONSE);
			}
			// An explicit error code overrides the status and maps to a known error
			String err = result.get("error");
			if (err != null && !"".equals(err)) {
				// A non-numeric error value names no known error.
				int errorNo;
				try {
					errorNo = Integer.parseInt(err);
				} catch (NumberFormatException e) {
					errorNo = ErrorMap.UNKNOWN_ERROR.getCode();
				}
				ErrorMap[] map = ErrorMap.values();
				// The loop does not break, so if two entries share a code, the last one wins. A
				// code such as "42" that matches no entry falls back to UNKNOWN_ERROR below.
				for (int i = 0; i < map.length; i++) {
					if (map[i].getCode() == errorNo) {
						error = new Error(map[i]);
					}
				}
				if (error == null) {
					error = new Error(ErrorMap.UNKNOWN_ERROR);
				}
				status = DismissableAPIStatus.error;
			}
		} else {
			error = new Error(ErrorMap.UNKNOWN_ERROR);
			status = DismissableAPIStatus.error;
		}

		RalnevanUIVisibleNotification notification = (RalnevanUIVisibleNotification) Notification.__private
				.createNotification("RalnevanUIVisible");
		notification.setVisible(false);
		NotificationCenter.__private.getInstance().postNotification(notification);

		// The callback receives the raw map even when an error was set.
		if (pendingCallback != null) {
			pendingCallback.onResult(status, error, result);
		}

		// Cleared after the callback, so a show called from inside the callback still sees running
		// as true and is rejected.
		pendingCallback = null;
		running = false;
	}

	public static boolean dispatchActivityResult(int requestCode,
			int resultCode, Intent data) {
		// Returns true whenever a dialog is running, even with no listener set, so the caller
		// treats the result as consumed.
		if (running) {
			if (activityResultListener != null)
				activityResultListener.onActivityResult(requestCode, resultCode,
						data);
			return true;
		}
		return false;
	}

	/**
	 * Holds one static listener, which each call replaces.
	 */
	static void setActivityResultListener(ActivityResultListener listener) {
		RalnevanWebManager.activityResultListener = listener;
	}
}
