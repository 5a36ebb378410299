/*
 * A callback pair for changing the remote-notification setting: success carries no value, and
 * failure carries an Error.
 */
package com.ralnevan.global.android.social.util;

import com.ralnevan.annotations.proguard.PrivateAPI;
import com.ralnevan.global.android.lang.Error;

@PrivateAPI
public interface OnSetRemoteNotificationsEnabledHandler {
    void onComplete();

    void onError(Error error);
}
