/*
 * Handles the two C2DM broadcasts the app receives. A registration broadcast either logs an error
 * or stores the new registration id in private shared preferences and then asks
 * DeviceTokenRegistrar to upload it, which reads the id back from those same preferences. A
 * message broadcast goes, with its arrival time, to one static NotificationDispatcher shared by
 * all receiver instances.
 */
package com.ralnevan.global.android.c2dm;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.ralnevan.annotations.proguard.PrivateAPI;
import com.ralnevan.annotations.proguard.PublicAPI;
import com.ralnevan.global.android.support.Logger;

@PublicAPI
public class C2DMBaseReceiver extends BroadcastReceiver {
    @PrivateAPI
    public static class __private {
        /**
         * Replaces the shared dispatcher for every receiver; when called before the first receiver
         * is built, the constructor keeps this one instead of installing the default.
         */
        public static void setHandler(NotificationDispatcher handler) {
            C2DMBaseReceiver.handler = handler;
        }

        /**
         * Returns an empty string, not null, when no id has been stored yet.
         */
        public static String getRegistrationId(Context context) {
            return context.getSharedPreferences("com.google.android.c2dm", Context.MODE_PRIVATE).getString("registration_id", "");
        }
    }

    private static NotificationDispatcher handler;

    public C2DMBaseReceiver() {
        // Only the first instance installs the default handler, so one set through
        // __private.setHandler is kept.
        if (handler == null) {
            handler = new RemoteNotificationHandler();
        }
    }

    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Taken on arrival so the dispatcher can budget its remaining time, such as the image
        // download window.
        long then = System.currentTimeMillis();
        Logger.verbose("C2DMBaseReceiver", "Received intent: " + intent.toString() + " (Extra's: " + intent.getExtras().size() + ")");

        if (action.equals("com.google.android.c2dm.intent.REGISTRATION")) {
            String registrationId = intent.getStringExtra("registration_id");
            String error = intent.getStringExtra("error");
            String unregistered = intent.getStringExtra("unregistered");

            if (error != null) {
                Logger.warn("C2DMBaseReceiver", "Error on registration: " + error);
            } else if (unregistered != null) {
                Logger.warn("C2DMBaseReceiver", "Error, unregistered: " + unregistered);
            } else {
                Logger.debug("C2DMBaseReceiver", "Received registration id:" + registrationId);

                SharedPreferences prefs = context.getSharedPreferences("com.google.android.c2dm", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("registration_id", registrationId);
                // commit writes synchronously, so the id is already stored when
                // registerDeviceToken reads it back on the next lines.
                editor.commit();

                Logger.debug("C2DMBaseReceiver", "C2DM Registration key set to: " + registrationId);
                DeviceTokenRegistrar.registerDeviceToken(context);
            }

        } else if (action.equals("com.google.android.c2dm.intent.RECEIVE")) {
        	handler.showNotification(context, intent, then);
        }
        
        if(this.isOrderedBroadcast()){
			setResult(Activity.RESULT_OK, null, null);
		}
    }
}
