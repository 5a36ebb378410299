/*
 * Fallback host used by openFriendPicker when the calling activity has no lifecycle emitter. It
 * reads the lowercase extras, runs a FriendPickerLauncher as its lifecycle listener, and finishes
 * itself once friends are picked.
 */
package com.ralnevan.ww.android.social.ui;

import android.os.Bundle;
import android.view.Window;

import com.ralnevan.global.android.ui.ShardHostActivity;

public class USFriendPickerIntermediateActivity extends ShardHostActivity
{

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        String userid = getIntent().getStringExtra("userid");
        // The limit is 0 when the extra is missing.
        int maxfriends = getIntent().getIntExtra("maxfriends", 0);
        String responseId = getIntent().getStringExtra("responseid");
        setLifeCycleListener(new FriendPickerLauncher(this, userid, maxfriends, responseId, new FriendPickerLauncher.PickerResultCallback() {

            @Override
            public void onFriendsPicked()
            {
                USFriendPickerIntermediateActivity.this.finish();
            }
        }));
        super.onCreate(savedInstanceState);
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
    }
}
