/*
 * A callback pair for querying the remote-notification setting: onComplete receives the boolean,
 * and onError receives the failure.
 */
package com.ralnevan.global.android.social.util;

import com.ralnevan.annotations.proguard.PrivateAPI;
import com.ralnevan.global.android.lang.Error;

@PrivateAPI
public interface OnGetRemoteNotificationsEnabledHandler {
    void onComplete(boolean remoteNotificationsEnabled);

    void onError(Error error);
}
