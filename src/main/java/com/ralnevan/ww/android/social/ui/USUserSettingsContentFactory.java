/*
 * Builds the settings tab content as a single check box for push notifications. The box starts
 * unchecked and without a listener. An asynchronous read of the current setting sets its state,
 * and only then is a listener attached that writes every later change back through
 * RemoteNotification.
 */
package com.ralnevan.ww.android.social.ui;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TabHost;

import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.social.common.RemoteNotification;

import java.io.Serializable;

/**
 * The signed-in user's settings tab: a box that shows the push notification setting once it is
 * read, and saves it whenever it is ticked or unticked.
 */
public class USUserSettingsContentFactory implements TabHost.TabContentFactory {
    Activity activity;

    USUserSettingsContentFactory(Activity parent, Intent intent) {
        this.activity = parent;
    }

    public View createTabContent(String tag) {
        final CheckBox pushBox = new CheckBox(this.activity);
        // The label is a resource id looked up by name through the SDK's private helper.
        pushBox.setText(Ralnevan.__private.getResourceId("push_notifications"));
        pushBox.setPadding(8, 8, 8, 8);
        RemoteNotification.getRemoteNotificationsEnabled(new RemoteNotification.IGetRemoteNotificationsEnabledCallback() {
            public void onComplete(SimpleAPIStatus status, Error error, boolean notificationsEnabled) {
                // The box is checked before the listener exists, so showing the stored value does
                // not send it straight back as a save; the value is used whatever status the read
                // returned.
                pushBox.setChecked(notificationsEnabled);
                pushBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    public void onCheckedChanged(CompoundButton box, boolean enabled) {
                        RemoteNotification.setRemoteNotificationsEnabled(enabled, new RemoteNotification.ISetRemoteNotificationsEnabledCallback() {
                            // The save's status and error are not acted on; the box keeps what the
                            // player chose.
                            public void onComplete(SimpleAPIStatus status, Error error) {
                            }
                        });
                    }
                });
            }
        });
        return pushBox;
    }

    /**
     * Serializable, so it can be passed as the "settings_interface" intent extra.
     */
    public interface IUSUserSettingsActivity extends Serializable {
    }
}
