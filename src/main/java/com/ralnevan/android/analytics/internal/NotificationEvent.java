/*
 * Fixed event name NOTIFICATIONOPEN; params become the payload unchanged, and null params leave
 * the payload out.
 */
package com.ralnevan.android.analytics.internal;

import org.json.JSONObject;

/** The user opened the game from a push notification; params are the notification's values. */
public class NotificationEvent extends AnalyticsEvent {
    public NotificationEvent(JSONObject params) {
        super("NOTIFICATIONOPEN", params);
    }
}
