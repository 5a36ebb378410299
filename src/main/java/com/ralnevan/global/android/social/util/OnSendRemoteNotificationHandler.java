/*
 * A callback pair for sending a remote notification: onComplete gets the server's response
 * wrapper, and onError gets the failure as an Error.
 */
package com.ralnevan.global.android.social.util;

import com.ralnevan.annotations.proguard.PrivateAPI;
import com.ralnevan.global.android.data.RemoteNotificationResponse;
import com.ralnevan.global.android.lang.Error;

@PrivateAPI
public interface OnSendRemoteNotificationHandler {
    void onComplete(RemoteNotificationResponse response);

    void onError(Error error);
}
