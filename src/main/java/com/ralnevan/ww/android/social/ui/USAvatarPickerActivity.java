/*
 * Shows an avatar picker either in its own activity or as a shard inside an activity that already
 * hosts shards. launch checks the caller for a lifecycle emitter: without one it starts this
 * activity and passes the caller's interface as an intent extra, and onCreate rebuilds the shard
 * from that extra. With an emitter, the shard is attached to it and started in place. The callback
 * interfaces extend Serializable so that they can travel inside the intent.
 */
package com.ralnevan.ww.android.social.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.ui.ActivityLifeCycleEmitter;
import com.ralnevan.global.android.ui.ShardHostActivity;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Activity that manages the AvatarPickerShard.
 */
public class USAvatarPickerActivity extends ShardHostActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Reads back the interface that launch stored under the same "avatar_interface" key, so
        // the two key strings must stay identical.
        IUSAvatarPickerActivity anInterface = (IUSAvatarPickerActivity) getIntent().getSerializableExtra(
                "avatar_interface");

        // Here the shard's finish callback closes this activity, so ending the picker also ends
        // its dedicated host.
        setLifeCycleListener(new AvatarPickerShard(this, anInterface, new AvatarPickerShard.OnFinished() {

            public void onFinished() {
                USAvatarPickerActivity.this.finish();
            }
        }));

        super.onCreate(savedInstanceState);
    }

    /**
     * Launch Method
     * 
     * @param activity
     *            Activity
     * @param i
     *            Interface
     */
    public static void launch(Activity activity, IUSAvatarPickerActivity i) {
        ActivityLifeCycleEmitter emitter = ActivityLifeCycleEmitter.getEmitterForHostActivity(activity);
        if (emitter == null) {
            Intent intent = new Intent(activity, USAvatarPickerActivity.class);
            intent.putExtra("avatar_interface", i);
            activity.startActivity(intent);
        }
        else {
            // Inside an existing host the shard gets a null finish callback, so it is not tied to
            // finishing the caller's activity.
            AvatarPickerShard shard = new AvatarPickerShard(activity, i, null);
            emitter.addListener(shard);
            shard.start();
        }
    }

    /**
     * IUSAvatarPickerActivity
     */
    public static interface IUSAvatarPickerActivity extends Serializable {

        /**
         * Get Avatar urls
         * 
         * @param activity
         *            activity
         * @param onGetIconsComplete
         *            onGetIconsComplete
         * @return URLs
         */
        ArrayList<String> getAvatarUrls(Activity activity, USAvatarPickerOnGetIconsComplete onGetIconsComplete);

        /**
         * Get Avatar on pick
         * 
         * @return USAvatarPickerOnPick
         */
        USAvatarPickerOnPick getAvatarOnPick();
    }

    /**
     * Receives the picker's outcome: the selected avatar URL through onSelect, or onCancel when
     * nothing is chosen.
     */
    public static interface USAvatarPickerOnPick extends Serializable {

        public void onSelect(String url);

        public void onCancel();
    }

    /**
     * USAvatarPickerOnGetIconsComplete
     */
    public static interface USAvatarPickerOnGetIconsComplete extends Serializable {

        /**
         * On Success
         * 
         * @param urls
         *            ArrayList
         */
        public void onSuccess(ArrayList<String> urls);

        /**
         * Error
         * 
         * @param error
         *            Error
         */
        public void onError(Error error);

    }
}
