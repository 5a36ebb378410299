/*
 * Launches the friend picker activity for a result from a host activity, and calls the callback
 * when a result with this launcher's request code comes back. The host relays its lifecycle
 * through the ActivityLifeCycleListener hooks. onCreate2 launches the picker on a fresh creation.
 * start() marks the launch so it is not repeated. onActivityResult2 matches the request code
 * before calling back.
 */
package com.ralnevan.ww.android.social.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.ralnevan.global.android.ui.ActivityLifeCycleListener;

/**
 * Starts USFriendPickerActivity for a result from the host activity, and reports back once the
 * picker has closed. The picker's outcome itself travels as its Result broadcast; the host must
 * forward onActivityResult to this listener.
 */
public final class FriendPickerLauncher extends ActivityLifeCycleListener {

    /** Called once the picker has closed, whatever its outcome. */
    public interface PickerResultCallback {
        void onFriendsPicked();
    }

    /**
     * The request code the picker's result returns with; onActivityResult2 ignores results that
     * carry any other code.
     */
    private static final int REQUEST_PICK_FRIENDS = 0x4650;

    private Activity activity;
    private String userId;
    private int maxFriends;
    private String responseId;
    private PickerResultCallback callback;
    /**
     * Set by start(), so onCreate2 does not launch a second picker after an explicit start().
     */
    private boolean started = false;

    public FriendPickerLauncher(Activity activity, String userId, int maxFriends, String responseId, PickerResultCallback callback) {
        this.activity = activity;
        this.userId = userId;
        this.maxFriends = maxFriends;
        this.responseId = responseId;
        this.callback = callback;
    }

    public void start() {
        this.started = true;
        this.activity.startActivityForResult(new Intent(this.activity, USFriendPickerActivity.class)
                .putExtra("maxFriendsToSelect", this.maxFriends).putExtra("userId", this.userId)
                .putExtra("responseId", this.responseId), REQUEST_PICK_FRIENDS);
    }

    /**
     * A host that hosts only this launcher starts the picker when it is first created. A restored
     * host finds the picker already running above it.
     */
    @Override
    public void onCreate2(Bundle savedInstanceState, Activity hostActivity) {
        if (savedInstanceState == null && !this.started) {
            start();
        }
    }

    @Override
    public void onActivityResult2(int requestCode, int resultCode, Intent data) {
        // resultCode and data are not read, so a cancelled picker calls back just as a finished
        // one does.
        if (requestCode == REQUEST_PICK_FRIENDS) {
            this.callback.onFriendsPicked();
        }
    }
}
