/*
 * Opens a user's profile either as its own activity or as a USUserProfileTabShard hosted inside
 * the calling activity, and routes the profile's result back to a caller's handler.
 * openUserProfile tags each opening with a random responseId and registers a local broadcast
 * receiver for the Result action before launching. The receiver ignores broadcasts carrying a
 * different id, unregisters itself on the first match, and runs the handler's onError or onDismiss
 * on the caller's UI thread. When launched as an activity, onCreate wraps the intent in a shard
 * whose dismissal finishes the activity.
 */
package com.ralnevan.ww.android.social.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.support.Ref;
import com.ralnevan.global.android.social.util.IRalnevanHttpResponseHandler;
import com.ralnevan.global.android.ui.ActivityLifeCycleEmitter;
import com.ralnevan.global.android.ui.ShardHostActivity;
import com.ralnevan.us.android.data.MBUParcelableUser;
import com.ralnevan.us.android.data.MBUUser;

import java.util.UUID;

public class USUserProfileTabActivity extends ShardHostActivity {

    /**
     * Returns the fully qualified name, for code that refers to this activity by class name.
     */
    public static String getActivityClassName(){
        return USUserProfileTabActivity.class.getName();
    }

    public static void openUserProfile(final Activity activity, final MBUUser user, final boolean currentUser, final String activePage, final IRalnevanHttpResponseHandler.OnOpenUserProfileResponseHandler handler) {

        // A null emitter means the caller cannot host shards, so the profile is started as a
        // separate activity instead.
        final ActivityLifeCycleEmitter emitterForHostActivity = ActivityLifeCycleEmitter.getEmitterForHostActivity(activity);
        // The random id separates this opening's result from other openings that share the same
        // broadcast action.
        final String responseId = UUID.randomUUID().toString();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.ralnevan.ww.android.social.ui.USUserProfileTabActivity.Result");
        BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, final Intent intent) {
                String extra = intent.getStringExtra("responseId");
                // The result type is read from the "resultType" extra before the id check, from
                // every Result broadcast received.
                final USUserProfileTabShard.ResultType type = (USUserProfileTabShard.ResultType)intent.getExtras().get("resultType");
                if (extra == null || !extra.equals(responseId)) {
                    return;
                }
                // The receiver is removed on the first Result broadcast for this opening, so it
                // handles at most one of its broadcasts.
                LocalBroadcastManager.getInstance(Ralnevan.__private.getAppContext()).unregisterReceiver(this);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Only ERROR and DISMISS reach the handler; any other result type is
                        // consumed without a callback.
                        switch (type) {
                            case ERROR:
                                final com.ralnevan.global.android.lang.Error error = (com.ralnevan.global.android.lang.Error) intent.getExtras().get("error");
                                handler.onError(error);
                                break;
                            case DISMISS:
                                handler.onDismiss();
                                break;
                        }
                    }
                });
            }
        };
        LocalBroadcastManager.getInstance(Ralnevan.__private.getAppContext()).registerReceiver(mMessageReceiver, filter);
        Intent intent = new Intent(activity, USUserProfileTabActivity.class);
        // The user is converted through its JSON form into an MBUParcelableUser before being
        // attached; "responseId" is what the receiver matches against.
        intent.putExtra("user", MBUParcelableUser.fromJson(user.toJson())).putExtra("currentUser", currentUser).putExtra("page", activePage).putExtra("responseId", responseId);
        if (emitterForHostActivity == null) {
            activity.startActivity(intent);
        } else {
            // The dismissal callback is created before the shard exists, so it reads the shard
            // from this holder; holder.value is set before reopen so that a dismissal can remove
            // the right listener.
            final Ref<USUserProfileTabShard> holder = new Ref<USUserProfileTabShard>();
            USUserProfileTabShard shard = new USUserProfileTabShard(activity, intent, new USUserProfileTabShard.Callback() {
                public void onDismissed() {
                    emitterForHostActivity.removeListener(holder.value);
                }
            });
            holder.value = shard;
            shard.reopen();
            // Registering the shard lets it follow the host activity's lifecycle until its
            // dismissal removes it.
            emitterForHostActivity.addListener(shard);
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The listener is installed before super.onCreate runs, so it is already in place during
        // the base class's onCreate.
        this.setLifeCycleListener(new USUserProfileTabShard(this, this.getIntent(), new USUserProfileTabShard.Callback() {
            public void onDismissed() {
                USUserProfileTabActivity.this.finish();
            }
        }));
        super.onCreate(savedInstanceState);
    }
}
