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
import com.ralnevan.ww.android.util.ToastMaker;

import java.io.Serializable;

/**
 * The signed-in user's settings tab: push notifications on or off. The box shows the server's
 * setting once it is read, and each change is saved at once; a failed save puts the box back.
 */
public class USUserSettingsContentFactory implements TabHost.TabContentFactory {
    Activity activity;

    USUserSettingsContentFactory(Activity parent, Intent intent) {
        this.activity = parent;
    }

    public View createTabContent(String tag) {
        final CheckBox pushBox = new CheckBox(this.activity);
        pushBox.setText(Ralnevan.__private.getResourceId("push_notifications"));
        pushBox.setPadding(8, 8, 8, 8);
        // Disabled until the current setting is known.
        pushBox.setEnabled(false);
        final CompoundButton.OnCheckedChangeListener saveOnChange = new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(final CompoundButton box, final boolean enabled) {
                final CompoundButton.OnCheckedChangeListener self = this;
                RemoteNotification.setRemoteNotificationsEnabled(enabled, new RemoteNotification.ISetRemoteNotificationsEnabledCallback() {
                    public void onComplete(SimpleAPIStatus status, Error error) {
                        if (status != SimpleAPIStatus.success) {
                            ToastMaker.make(USUserSettingsContentFactory.this.activity, Ralnevan.__private.getResourceId("settings_save_error")).show();
                            // Put back without saving again.
                            box.setOnCheckedChangeListener(null);
                            box.setChecked(!enabled);
                            box.setOnCheckedChangeListener(self);
                        }
                    }
                });
            }
        };
        RemoteNotification.getRemoteNotificationsEnabled(new RemoteNotification.IGetRemoteNotificationsEnabledCallback() {
            public void onComplete(SimpleAPIStatus status, Error error, boolean notificationsEnabled) {
                if (status == SimpleAPIStatus.success) {
                    pushBox.setChecked(notificationsEnabled);
                    pushBox.setOnCheckedChangeListener(saveOnChange);
                    pushBox.setEnabled(true);
                }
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
