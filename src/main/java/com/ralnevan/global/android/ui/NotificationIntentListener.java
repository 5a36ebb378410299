/*
 * Reports a notification event built from the "__ralnevan_intent" bundle of the activity's launch
 * intent or of a later intent. onCreate2 sends the launch intent through onNewIntent2. That method
 * copies every bundle entry into a JSON object and fills "alert" and "pcid" from fallback sources.
 * It then hands the result to the event reporter when one is set.
 */
package com.ralnevan.global.android.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.ralnevan.android.analytics.IEventReporter;
import com.ralnevan.android.analytics.internal.NotificationEvent;
import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.support.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reports a notification event when the intent carries a "__ralnevan_intent" bundle. It then
 * detaches from its emitter, if one was given.
 */
public final class NotificationIntentListener extends ActivityLifeCycleListener {
    private ActivityLifeCycleEmitter emitter;

    public NotificationIntentListener() {}

    public NotificationIntentListener(ActivityLifeCycleEmitter emitter) {
        this.emitter = emitter;
    }

    @Override
    public final void onCreate2(Bundle savedInstanceState, Activity activity) {
        super.onCreate2(savedInstanceState, activity);
        onNewIntent2(activity.getIntent());
    }

    @Override
    public final void onNewIntent2(Intent intent) {
        super.onNewIntent2(intent);
        if (intent != null && intent.hasExtra("__ralnevan_intent")) {
            Bundle extraBundle = intent.getBundleExtra("__ralnevan_intent");
            JSONObject params = new JSONObject();
            // Each entry is copied separately, so a value that JSONObject.put rejects drops only
            // that key and the others are kept.
            for (String key : extraBundle.keySet()) {
                Object value = extraBundle.get(key);
                try {
                    params.put(key, value);
                } catch (JSONException e) {
                    Logger.error("NotificationActivityShard", "Received JSONException", e);
                }
            }
            try {
                // The order for "alert" is the bundle's own "alert", then its "message", then the
                // "alert" inside the payload's "aps" object. Each step checks params.has first, so
                // the first source present wins.
                if (!params.has("alert") && params.has("message")) {
                    params.put("alert", params.get("message"));
                }
                // A payload that fails to parse throws into the catch below, which only logs it.
                // The event is still reported with the keys gathered so far.
                if (extraBundle.containsKey("payload")) {
                    JSONObject payloadObj = new JSONObject(extraBundle.getString("payload"));
                    if (payloadObj.has("aps")) {
                        JSONObject apsObj = new JSONObject(payloadObj.getString("aps"));
                        if (!params.has("alert") && apsObj.has("alert")) {
                            params.put("alert", apsObj.get("alert"));
                        }
                    }
                    if (!params.has("pcid") && payloadObj.has("pcid")) {
                        params.put("pcid", payloadObj.get("pcid"));
                    }
                }
            } catch (JSONException e2) {
                Logger.error("NotificationActivityShard", "Received JSONException", e2);
            }
            try {
                // When no reporter is set, the event is dropped without any log.
                if (Ralnevan.__private.getEventReporter() != null) {
                    Ralnevan.__private.getEventReporter().report(new NotificationEvent(params));
                }
            } catch (IEventReporter.EventReportException e3) {
                Logger.error("NotificationActivityShard", "Received EventReportException", e3);
            }
        }
        // This runs whether or not the intent carried the bundle, so an intent without it still
        // detaches the listener from its emitter.
        if (this.emitter != null) {
            this.emitter.removeListener(this);
        }
    }
}
