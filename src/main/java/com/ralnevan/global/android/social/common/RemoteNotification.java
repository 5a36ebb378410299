package com.ralnevan.global.android.social.common;

import com.ralnevan.annotations.proguard.PrivateAPI;
import com.ralnevan.annotations.proguard.PublicAPI;
import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.support.Logger;
import com.ralnevan.global.android.data.RemoteNotificationPayload;
import com.ralnevan.global.android.data.RemoteNotificationResponse;
import com.ralnevan.global.android.data.User;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.social.util.OnGetRemoteNotificationsEnabledHandler;
import com.ralnevan.global.android.social.util.OnSendRemoteNotificationHandler;
import com.ralnevan.global.android.social.util.OnSetRemoteNotificationsEnabledHandler;
import com.ralnevan.ww.android.social.RemoteNotificationSender;

import java.util.List;

/**
 * Public API with Ralnevan Social remote notification functionality
 * 
 */
@PublicAPI
public class RemoteNotification extends CommonAPIBase {
    
    /** Interface implemented to receive callback on sending a remote notification */
    @PublicAPI
    public interface ISendCallback {
        /**
         * The callback when sending a remote notification
         * 
         * @param status performed with success or failure?
         * @param error the error encountered during an error case
         * @param response the response received in response to sending the remote notification
         */
        void onComplete(SimpleAPIStatus status, Error error, RemoteNotificationResponse response);
    }
    
    /**
     * Sends a remote notification.
     * 
     * @param userId the recipient id
     * @param payloadData the content of the notification
     * @param onComplete the callback to be triggered if success or error
     */
    public static void send(final String userId, final RemoteNotificationPayload payloadData, final ISendCallback onComplete) {
        
        // Errors are logged here before being forwarded. sendPayload also logs an invalid session,
        // so that case is logged twice.
        __private.sendPayload(userId, payloadData, new OnSendRemoteNotificationHandler() {
            @Override
            public void onError(final Error error) {
                Logger.error("RemoteNotification", "Error: ", error);
                onComplete.onComplete(SimpleAPIStatus.error, error, null);
            }
            
            @Override
            public void onComplete(final RemoteNotificationResponse response) {
                // Success logging reads response.getPayload(), so this path relies on the sender
                // passing a non-null response.
                Logger.info("RemoteNotification", "Success: " + response + ", payload: " + response.getPayload());
                onComplete.onComplete(SimpleAPIStatus.success, null, response);
            }
        });
    }
    
    /** Interface implemented to receive callback on settings changes to Remote Notifications */
    @PublicAPI
    public interface ISetRemoteNotificationsEnabledCallback {
        /**
         * The callback on settings change
         * 
         * @param status performed with success or failure?
         * @param error the error encountered during an error case
         */
        void onComplete(SimpleAPIStatus status, Error error);
    }
    
    /**
     * @param notificationsEnabled Are notifications enabled?
     * @param onComplete the callback to be triggered if success or error
     */
    public static void setRemoteNotificationsEnabled(final boolean notificationsEnabled, final ISetRemoteNotificationsEnabledCallback onComplete) {
        // Maps the handler outcome onto the status-based callback. The error is null on success.
        __private.setRemoteNotificationsEnabled2(notificationsEnabled, new OnSetRemoteNotificationsEnabledHandler() {
            @Override
            public void onError(final Error error) {
                onComplete.onComplete(SimpleAPIStatus.error, error);
            }
            
            @Override
            public void onComplete() {
                onComplete.onComplete(SimpleAPIStatus.success, null);
            }
        });
    }
    
    /** Interface implemented to receive callback on getting settings for Remote Notifications */
    @PublicAPI
    public interface IGetRemoteNotificationsEnabledCallback {
        /**
         * The callback when getting settings
         * 
         * @param status performed with success or failure?
         * @param error the error encountered during an error case
         * @param notificationsEnabled Are notifications enabled?
         */
        void onComplete(SimpleAPIStatus status, Error error, boolean notificationsEnabled);
    }
    
    /**
     * @param onComplete the callback to be triggered if success or error
     */
    public static void getRemoteNotificationsEnabled(final IGetRemoteNotificationsEnabledCallback onComplete) {
        // On error, notificationsEnabled is reported as false, so callers must check status before
        // trusting the flag.
        __private.getRemoteNotificationsEnabled2(new OnGetRemoteNotificationsEnabledHandler() {
            @Override
            public void onError(final Error error) {
                onComplete.onComplete(SimpleAPIStatus.error, error, false);
            }
            
            @Override
            public void onComplete(final boolean remoteNotificationsEnabled) {
                onComplete.onComplete(SimpleAPIStatus.success, null, remoteNotificationsEnabled);
            }
        });
    }
    
    @PrivateAPI
    @SuppressWarnings("javadoc")
    public static class __private extends CommonAPIBase.__private {
        
        /**
         * Sends a remote notification.
         * 
         * @param userId the recipient id
         * @param payloadData the content of the notification
         * @param onComplete the callback to be triggered if success or error
         */
        public static void sendPayload(final String userId, final RemoteNotificationPayload payloadData,
                final OnSendRemoteNotificationHandler onComplete) {
            
            // The session is checked before the sender is called, so no network handler is created
            // for an invalid session.
            if (!isSessionValid()) {
                final Error error = new Error(ErrorMap.COMMON_APIINVALID_SESSION);
                Logger.error("RemoteNotification", Ralnevan.__private.getString(Ralnevan.__private.getResourceId("invalid_session")), error);
                onComplete.onError(error);
                return;
            }
            
            // Here the server URL and app key come before the network handler, an argument order
            // that differs from the People sender calls.
            RemoteNotificationSender.sendNotification(userId, payloadData, Ralnevan.__private.getSocialServerUrl2(),
                    Ralnevan.getInstance().getAppKey(), Ralnevan.__private.createDefaultNetworkHandler(), onComplete);
        }
        
        /**
         * Interface implemented to receive callback on sending a remote notification
         */
        @PrivateAPI
        public interface ISend2Callback {
            /**
             * Receive the callback on sending a remote notification
             * 
             * @param status performed with success or failure?
             * @param error the error encountered during an error case
             * @param response the response received in response to sending the remote notification
             */
            void onComplete(SimpleAPIStatus status, Error error, RemoteNotificationResponse response);
        }
        
        /** Returns null when extrasKeys and extrasValues differ in length. */
        private static RemoteNotificationPayload buildPayload(final String message, final int badge, final String sound,
                final String collapseKey, final String style, final String iconUrl, final List<String> extrasKeys, final List<String> extrasValues) {
            // Fields are set before the length check. On a mismatch, the partly built payload is
            // discarded.
            RemoteNotificationPayload payload = new RemoteNotificationPayload();
            
            payload.setMessage(message);
            payload.setStyle(style);
            payload.setIconUrl(iconUrl);
            payload.setCollapseKey(collapseKey);
            // Badge and sound are stored as extras under "badge" and "sound" by string
            // concatenation. A badge of 3 becomes "3", and a null sound becomes the text "null".
            payload.putExtra("badge", "" + badge);
            payload.putExtra("sound", "" + sound);
            
            // Both lists must be non-null and of equal size. For example, two keys with three
            // values return null.
            if (extrasKeys.size() != extrasValues.size()) {
                Logger.warn("RemoteNotification", "extrasKeys and extrasValues do not have equal length");
                return null;
            }
            
            // Keys and values are paired by index. Keys ["a","b"] with values ["1","2"] add a=1
            // and b=2. Caller extras are put after badge and sound, so a key named "badge" or
            // "sound" is put after the built-in value.
            for (int i = 0; i < extrasKeys.size(); i++) {
                payload.putExtra(extrasKeys.get(i), extrasValues.get(i));
            }
            
            return payload;
        }
        
        /**
         * Send a RemoteNotification to another user via userId.
         * This is a convenience wrapper for {@link RemoteNotification#send} that deals with setup for the RemoteNotificationPayload.
         * 
         * @param userId the user id of the recipient
         * @param message the alert message
         * @param badgeCount the badge count
         * @param sound the sound
         * @param collapseKey the collapse key
         * @param style the style of the notification
         * @param iconUrl the iconUrl for the notification
         * @param extrasKeys a list of Strings to be associated with extrasValues
         * @param extrasValues a list of Strings to be associated with extrasKeys
         * @param onComplete the callback
         */
        public static void sendNotificationById(final String userId, final String message, final int badgeCount, final String sound,
                final String collapseKey, final String style, final String iconUrl, final List<String> extrasKeys, final List<String> extrasValues,
                final ISend2Callback onComplete) {
            // A null payload only means the extras lists differed in length. It is reported as
            // INVALID_DATA before the session is checked or the server is contacted.
            final RemoteNotificationPayload payload = buildPayload(message, badgeCount, sound, collapseKey, style, iconUrl, extrasKeys, extrasValues);
            if (payload == null) {
                onComplete.onComplete(SimpleAPIStatus.error, new Error(ErrorMap.INVALID_DATA), null);
            } else {
                // Goes through the public send, so failures are also logged there and the status
                // is forwarded unchanged.
                send(userId, payload, new ISendCallback() {
                    @Override
                    public void onComplete(final SimpleAPIStatus status, final Error error, final RemoteNotificationResponse response) {
                        onComplete.onComplete(status, error, response);
                    }
                });
            }
        }
        
        /**
         * Send a RemoteNotification to another user via a User object.
         * This is a convenience wrapper for {@link RemoteNotification#send} that deals with setup for the RemoteNotificationPayload.
         * 
         * @param user the user object of the recipient
         * @param message the alert message
         * @param badgeCount the badge count
         * @param sound the sound
         * @param collapseKey the collapse key
         * @param style the style of the notification
         * @param iconUrl the iconUrl for the notification
         * @param extrasKeys a list of Strings to be associated with extrasValues
         * @param extrasValues a list of Strings to be associated with extrasKeys
         * @param onComplete the callback
         */
        public static void sendNotificationToUser(final User user, final String message, final int badgeCount, final String sound,
                final String collapseKey, final String style, final String iconUrl, final List<String> extrasKeys, final List<String> extrasValues,
                final ISend2Callback onComplete) {
            // A length mismatch is reported before user is touched, so even a null user gets
            // INVALID_DATA in that case.
            final RemoteNotificationPayload payload = buildPayload(message, badgeCount, sound, collapseKey, style, iconUrl, extrasKeys, extrasValues);
            if (payload == null) {
                onComplete.onComplete(SimpleAPIStatus.error, new Error(ErrorMap.INVALID_DATA), null);
            } else {
                // user must be non-null once the payload is valid, because getId is called here.
                send(user.getId(), payload, new ISendCallback() {
                    @Override
                    public void onComplete(final SimpleAPIStatus status, final Error error, final RemoteNotificationResponse response) {
                        onComplete.onComplete(status, error, response);
                    }
                });
            }
        }
        
        public static void getRemoteNotificationsEnabled2(final OnGetRemoteNotificationsEnabledHandler onComplete) {
            // Same session rule as sendPayload: on an invalid session it logs, reports the error,
            // and sends no request.
            if (!isSessionValid()) {
                final Error error = new Error(ErrorMap.COMMON_APIINVALID_SESSION);
                Logger.error("RemoteNotification", Ralnevan.__private.getString(Ralnevan.__private.getResourceId("invalid_session")), error);
                onComplete.onError(error);
                return;
            }
            
            RemoteNotificationSender.getRemoteNotificationsEnabled(Ralnevan.__private.getSocialServerUrl2(),
                    Ralnevan.getInstance().getAppKey(), Ralnevan.__private.createDefaultNetworkHandler(), onComplete);
        }
        
        /**
         * @param remoteNotificationsEnabled Are notifications enabled?
         * @param onComplete the callback to be triggered if success or error
         */
        public static void setRemoteNotificationsEnabled2(final boolean remoteNotificationsEnabled, final OnSetRemoteNotificationsEnabledHandler onComplete) {
            // The session is checked before the setting is sent. An invalid session leaves the
            // server-side setting untouched.
            if (!isSessionValid()) {
                final Error error = new Error(ErrorMap.COMMON_APIINVALID_SESSION);
                Logger.error("RemoteNotification", Ralnevan.__private.getString(Ralnevan.__private.getResourceId("invalid_session")), error);
                onComplete.onError(error);
                return;
            }
            
            RemoteNotificationSender.setRemoteNotificationsEnabled(remoteNotificationsEnabled, Ralnevan.__private.getSocialServerUrl2(), Ralnevan
                    .getInstance().getAppKey(), Ralnevan.__private.createDefaultNetworkHandler(), onComplete);
        }
        
    }
    
}
