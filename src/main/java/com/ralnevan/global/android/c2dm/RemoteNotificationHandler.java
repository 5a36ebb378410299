/*
 * Turns an incoming C2DM message into a status bar notification. showNotification picks the
 * activity to launch, parses the message from one of two payload shapes, resolves the app name and
 * icon, and passes everything to a private overload that builds and posts the notification. On
 * newer platforms that overload fills a custom layout. It downloads an optional image on a helper
 * thread within a time budget measured from the message's arrival and takes text colors from
 * NotificationStyleDiscover. Notifications are posted under the message's collapse key, so a later
 * message with the same key replaces the earlier one.
 */
package com.ralnevan.global.android.c2dm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.widget.RemoteViews;

import com.ralnevan.global.android.support.Logger;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.ui.ActivityLifeCycleEmitter;
import com.ralnevan.global.android.ui.NotificationActivity;
import com.ralnevan.global.android.ui.NotificationIntentListener;
import com.ralnevan.ww.android.util.ResourceIds;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class RemoteNotificationHandler implements NotificationDispatcher {
    public final void showNotification(final Context context, final Intent intent, final long then) {
        Logger.debug("NotificationEmitter", "Processing remote notification: " + intent.toString());
        
        try {
        	final Intent outgoing = new Intent();
        	// Looks for an activity in this app's own package that declares the
        	// RECEIVE_NOTIFICATION action; the first match becomes the launch target.
        	final Intent i = new Intent("com.ralnevan.android.action.RECEIVE_NOTIFICATION");
        	i.setPackage(context.getApplicationContext().getPackageName());
        	List<ResolveInfo> ris = context.getPackageManager().queryIntentActivities(i, 0);
        	Intent launchIntent;
        	if(ris.size() == 0){
        		launchIntent = null;
        	} else {
        		ResolveInfo r = ris.get(0);
        		outgoing.setClassName(r.activityInfo.packageName, r.activityInfo.name);
        		launchIntent = outgoing;
        	}

            
            if (launchIntent == null) {
                // With no such activity, the built-in NotificationActivity is launched instead and
                // no lifecycle listener is added.
                launchIntent = new Intent(context, NotificationActivity.class);
            } else {
                ActivityLifeCycleEmitter emitter = ActivityLifeCycleEmitter.getEmitterForComponentName(launchIntent.getComponent());
                if (emitter == null) {
                    Logger.warn("NotificationEmitter", "Couldn't find an emitter for host activity, pre-registering.");
                    // An emitter is created for the host component if none exists yet, so the
                    // listener can be attached before that activity has started.
                    emitter = new ActivityLifeCycleEmitter(launchIntent.getComponent());
                }

                emitter.addListener(new NotificationIntentListener(emitter));
            }

            // SINGLE_TOP delivers the intent to an instance already at the top of its task instead
            // of stacking a new one.
            launchIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

            // The whole original extras bundle travels along under one key, whichever payload
            // shape follows.
            launchIntent.putExtra("__ralnevan_intent", intent.getExtras());


            String openUrl = null;
            String messageText = null;
            String imageUrl = null;
            String tag = null;
            // Sound plays unless the payload has a sound key whose value is null or empty; a
            // missing key keeps the default.
            boolean playSound = true;
            String style = null;
            Bundle extras = intent.getExtras();

            String sound;
            // Messages carrying an id use flat extras. Any other message must carry a payload JSON
            // string with an aps object, and a malformed one ends in the JSONException handler
            // without a notification.
            if (extras.containsKey("id")) {
                openUrl = extras.getString("openurl");
                messageText = URLDecoder.decode(extras.getString("message"));
                style = extras.getString("style");
                imageUrl = extras.getString("iconUrl");
                tag = extras.getString("collapseKey");
                if (extras.containsKey("sound")) {
                    sound = extras.getString("sound");
                    playSound = (sound != null && 0 != sound.length());
                }

                // In the flat shape every extra is also copied onto the launch intent under its
                // own key.
                launchIntent.putExtras(extras);
            } else {
                Logger.debug("NotificationEmitter", "extras has aps");
                String payloadString = extras.getString("payload");
                JSONObject payloadJSON = new JSONObject(payloadString);
                JSONObject apsJSON = payloadJSON.getJSONObject("aps");

                openUrl = payloadJSON.optString("openurl", null);
                messageText = URLDecoder.decode(apsJSON.getString("alert"));
                tag = apsJSON.optString("collapseKey", null);
                if (apsJSON.has("sound")) {
                    sound = apsJSON.getString("sound");
                    playSound = (sound != null && 0 != sound.length());
                }

                // The payload is parsed a second time so that removing aps leaves payloadJSON
                // untouched. Every other top-level key is copied as a string extra, so a top-level
                // "deal":"7" adds a deal extra of 7.
                JSONObject extrasJSON = new JSONObject(payloadString);
                extrasJSON.remove("aps");
                Iterator<?> it = extrasJSON.keys();
                while (it.hasNext()) {
                    String key = it.next().toString();
                    launchIntent.putExtra(key, extrasJSON.getString(key));
                }
            }

            if (openUrl != null) {
                // Only market, http and https links swap the target. The new intent carries just
                // the URI and none of the flags or extras set above, so the system picks a viewer
                // for it. Other schemes leave the activity intent as it is.
                if ((openUrl.indexOf("market://") == 0 || openUrl.indexOf("http://") == 0 || openUrl.indexOf("https://") == 0)) {
                    launchIntent = new Intent();
                    launchIntent.setData(Uri.parse(openUrl));
                }
            }
            // get the app name
            CharSequence appName = "";
            PackageManager pm = context.getPackageManager();
            ApplicationInfo ai = pm.getApplicationInfo(context.getPackageName(), 0);
            if (ai != null) {
                appName = pm.getApplicationLabel(ai);
            }
            
            // A drawable named icon in the app's resources wins; when there is none, the
            // application's own icon is used.
            int icon = ResourceIds.getDrawableId(context, "icon");
            if(icon == 0){
            	icon = ai.icon;
            }

            showNotification(context, then, tag, playSound, style, appName, imageUrl, launchIntent, icon, messageText);

        } catch (JSONException e) {
            Logger.error("NotificationEmitter", "Not showing notification due to exception", e);
        } catch (PackageManager.NameNotFoundException e) {
            Logger.error("NotificationEmitter", "Not showing notification due to exception", e);
        }
    }

    /**
     * Downloads an image on a separate thread and waits at most the time left in a budget counted
     * from then. It returns whatever bitmap the fetcher has set by that point, which is null if
     * the download failed or has not finished. The thread is not stopped on timeout.
     */
    private static Bitmap fetchBitmap(String url, long then) {
        final class BitmapFetcher implements Runnable {
            private Bitmap bitmap;
            private String url;

            BitmapFetcher(String _url) {
                bitmap = null;
                url = _url;
            }

            public final void run() {
                HttpURLConnection conn = null;
                try {
                    URL image = new URL(url);
                    conn = (HttpURLConnection) image.openConnection();
                    conn.setDoInput(true);
                    conn.connect();
                    InputStream is = conn.getInputStream();
                    try {
                        bitmap = BitmapFactory.decodeStream(is);
                    } finally {
                        is.close();
                    }
                } catch (MalformedURLException e) {
                    Logger.error("NotificationEmitter", "Image URL is malformed: " + url, new com.ralnevan.global.android.lang.Error(ErrorMap.INVALID_DATA, e));
                    e.printStackTrace();
                }
                catch (Exception e){
					Logger.error("NotificationEmitter", "Image not found at URL: " + url, new com.ralnevan.global.android.lang.Error(ErrorMap.MISSING_DATA, e));
					e.printStackTrace();
				} finally {
					if (conn != null) {
						conn.disconnect();
					}
				}
            }

            public final Bitmap getBitmap() {
                return bitmap;
            }
        }

        BitmapFetcher bf = new BitmapFetcher(url);
        Thread fetchingThread = new Thread(bf);

        // Compute time slice
        final long TIMEOUT = 10 * 1000; // 10 seconds in total
        final int DEFAULT_SLICE = 5 * 1000; // 5 seconds allocation for image download
        final int RESERVE = 1 * 1000; // 1 second is reserved

        // The budget is 10 s from arrival, minus a 1 s reserve, capped at 5 s. Elapsed 2000 ms
        // leaves 8000, 7000 after the reserve, capped to 5000. Elapsed 8500 leaves 1500, then 500.
        // Elapsed 9500 leaves 500, which is not above the reserve and is kept as is.
        long elapsedTime = System.currentTimeMillis() - then;

        long remTime = TIMEOUT - elapsedTime;

        long timeSlice = remTime;

        if (timeSlice > RESERVE) {
            // If remainder is greater than 1 second, deduct a second from it
            timeSlice = remTime - RESERVE;
        }

        if (timeSlice > DEFAULT_SLICE) // If remainder is greater than 5 seconds
        {
            // return default 5 second allocation
            timeSlice = DEFAULT_SLICE;
        }

        try {
            fetchingThread.start();
            // When more than 10 s have already passed the slice is negative, join throws
            // IllegalArgumentException, and the generic catch below logs it before returning.
            fetchingThread.join(timeSlice);
        } catch (InterruptedException e) {
            Logger.error("NotificationEmitter", "Could not fetch URL: " + url + " within the alloted timeslice.", new com.ralnevan.global.android.lang.Error(ErrorMap.BAD_REQUEST, e));
            e.printStackTrace();
        } catch (Exception e) {
            Logger.error("NotificationEmitter", "Unknown error during fetch of URL: " + url, new com.ralnevan.global.android.lang.Error(ErrorMap.UNKNOWN_ERROR, e));
            e.printStackTrace();
        }

        return bf.getBitmap();
    }

	private void showNotification(final Context context, final long then, String tag, boolean playSound, String style, CharSequence appName,
			String url, Intent intent, int localIconResId, String messageText) {
		// Without an icon no notification is posted at all.
		if (localIconResId == 0) {
			Logger.warn("NotificationEmitter",
					"No notification icon found, unable to create notification");
			return;
		}

		Date now = new Date();

		PendingIntent launcher;
		Notification notification;

		// One request code per collapse tag, as the notification is posted under that tag: a
		// newer push updates only the launch intent of the notification it replaces.
		launcher = PendingIntent.getActivity(context, tag == null ? 0 : tag.hashCode(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
		// The message text doubles as the ticker shown when the notification arrives.
		notification = new Notification(localIconResId, messageText, now.getTime());

		// From GINGERBREAD on, a custom layout is used; older versions get the platform's standard
		// title-and-text view.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD){
			// Creating a RemoteView for notification
			RemoteViews contentView;
			String tsString;

			if ("largeIcon".equals(style)) {
				contentView = new RemoteViews(context.getPackageName(), ResourceIds.getLayoutId(context, "ralnevan_notification_largeicon"));
				
				// largeIcon shows the locale's default short date and time; the normal layout
				// shows only the time, such as 3:07 PM.
				DateFormat df = DateFormat.getInstance();
				tsString = df.format(now);
			} else {
				contentView = new RemoteViews(context.getPackageName(), ResourceIds.getLayoutId(context, "ralnevan_notification_normal"));
				
				SimpleDateFormat sdf = new SimpleDateFormat("h:mm a");
		        tsString = sdf.format(now);
			}

			if(url != null && url.length() != 0){
				Bitmap b = fetchBitmap(url, then);
				if(b != null){
					contentView.setImageViewBitmap(ResourceIds.getViewId(context, "ralnevan_notification_image"), b);
				}
				else{
					// Once the download has failed, url is reused only as the warning message, and
					// the local icon fills the image slot.
					url = "Invalid icon URL: " + url;
					contentView.setImageViewResource(ResourceIds.getViewId(context, "ralnevan_notification_image"), localIconResId);
					Logger.warn("NotificationEmitter", url);
				}
			}
			else{
				contentView.setImageViewResource(ResourceIds.getViewId(context, "ralnevan_notification_image"), localIconResId);
			}

			// Text colors come from a freshly inflated platform notification so the custom layout
			// matches the device theme.
			NotificationStyleDiscover notificationStyle = new NotificationStyleDiscover(context);
			contentView.setTextViewText(ResourceIds.getViewId(context, "ralnevan_notification_title"), appName);
			contentView.setTextColor(ResourceIds.getViewId(context, "ralnevan_notification_title"), notificationStyle.getTitleColor());
			contentView.setTextViewText(ResourceIds.getViewId(context, "ralnevan_notification_text"), messageText);
			contentView.setTextColor(ResourceIds.getViewId(context, "ralnevan_notification_text"), notificationStyle.getTextColor());
			contentView.setTextViewText(ResourceIds.getViewId(context, "ralnevan_notification_time"), tsString);
			contentView.setTextColor(ResourceIds.getViewId(context, "ralnevan_notification_time"), notificationStyle.getTextColor());

			notification.contentView = contentView;
			notification.contentIntent = launcher;
		} else {
			notification.setLatestEventInfo(context.getApplicationContext(), appName, messageText, launcher);
		}

		// Tapping the notification dismisses it.
		notification.flags |= Notification.FLAG_AUTO_CANCEL;

		if (playSound) {
			notification.defaults |= Notification.DEFAULT_SOUND;
		}

		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Id 1 with the collapse key as tag means a message with the same key, or another with no
		// key, replaces the notification already shown.
		manager.notify(tag, 1, notification);
	}
}
