/*
 * A single-method callback that receives the raw push intent and a context, so each implementation
 * reads the intent extras and builds the notification itself.
 */
package com.ralnevan.global.android.c2dm;

import android.content.Context;
import android.content.Intent;

import com.ralnevan.annotations.proguard.PublicAPI;

/**
 * Shows a received push message. C2DMBaseReceiver hands every RECEIVE intent to one, by default a
 * RemoteNotificationHandler; "then" is the time of receipt in milliseconds.
 */
@PublicAPI
public interface NotificationDispatcher {
    void showNotification(Context context, Intent intent, long then);
}
