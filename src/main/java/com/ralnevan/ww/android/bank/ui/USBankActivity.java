/*
 * Shows the bank screen and delivers its outcome back to the caller. Inside an activity that has a
 * lifecycle emitter, the screen appears as a dialog shard; otherwise it runs as its own activity.
 * startBankActivity first registers a one-shot local broadcast receiver for
 * "USBankActivity.Result". That receiver passes a dismiss or an error to the caller's handler on
 * the calling activity's UI thread.
 */
package com.ralnevan.ww.android.bank.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Window;

import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.bank.BankAnalyticsProvider;
import com.ralnevan.global.android.bank.IBankAnalyticsManager;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.social.util.IRalnevanHttpResponseHandler;
import com.ralnevan.global.android.ui.ActivityLifeCycleEmitter;
import com.ralnevan.global.android.ui.ShardHostActivity;
import com.ralnevan.ww.android.social.ui.USFriendPickerActivity;

public class USBankActivity extends ShardHostActivity {

    class CloseListener implements BankActivityShard.CloseListener {
        /**
         * The shard's close request ends this activity.
         */
        public final void onClose() {
            USBankActivity.this.finish();
        }
    }

    // Delivers the bank dialog's result to the handler once, then unregisters itself.
    static class ResultBroadcastReceiver extends BroadcastReceiver {
        final Activity activity;
        final IRalnevanHttpResponseHandler.OnDialogResponseHandler handler;

        class ResultDispatcher implements Runnable {
            final USFriendPickerActivity.ResultType type;
            final Intent resultIntent;

            ResultDispatcher(USFriendPickerActivity.ResultType resultType, Intent intent) {
                this.type = resultType;
                this.resultIntent = intent;
            }

            public final void run() {
                // DISMISS calls onDismiss and ERROR passes the intent's "error" extra to onError.
                // Any other result type calls nothing on the handler.
                switch (this.type) {
                    case DISMISS:
                        ResultBroadcastReceiver.this.handler.onDismiss();
                        return;
                    case ERROR:
                        ResultBroadcastReceiver.this.handler.onError((Error) this.resultIntent.getExtras().get("error"));
                        break;
                    default:
                        break;
                }
            }
        }

        ResultBroadcastReceiver(Activity activity, IRalnevanHttpResponseHandler.OnDialogResponseHandler onDialogResponseHandler) {
            this.activity = activity;
            this.handler = onDialogResponseHandler;
        }

        public final void onReceive(Context context, Intent intent) {
            USFriendPickerActivity.ResultType type = (USFriendPickerActivity.ResultType) intent.getExtras().get("resultType");
            // The receiver unregisters itself before dispatching, so it acts on at most one result
            // broadcast per startBankActivity call.
            LocalBroadcastManager.getInstance(Ralnevan.__private.getAppContext()).unregisterReceiver(this);
            this.activity.runOnUiThread(new ResultDispatcher(type, intent));
        }
    }

    public void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature must be called before any content is set. The shard built here
        // receives this activity's intent and finishes the activity when it closes.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setLifeCycleListener(new BankActivityShard(this, getIntent(), new CloseListener()));
        super.onCreate(savedInstanceState);
    }

    public static void startBankActivity(Activity activity, IBankAnalyticsManager analytics, IRalnevanHttpResponseHandler.OnDialogResponseHandler handler) {
        IntentFilter filter = new IntentFilter();
        filter.addAction("USBankActivity.Result");
        BroadcastReceiver receiver = new ResultBroadcastReceiver(activity, handler);
        // When the caller passes no analytics, a new one comes from the provider, with the same
        // arguments the balance button's click uses.
        if (analytics == null) {
            analytics = BankAnalyticsProvider.getInstance().getAnalytics(true, false);
        }
        // Registration comes before either launch path, so the receiver is listening before the
        // bank screen exists.
        LocalBroadcastManager.getInstance(Ralnevan.__private.getAppContext()).registerReceiver(receiver, filter);
        Intent shardIntent = new Intent(activity, USBankActivity.class).putExtra("analytics", analytics);
        ActivityLifeCycleEmitter emitter = ActivityLifeCycleEmitter.getEmitterForHostActivity(activity);
        // With an emitter, the shard is shown as a dialog in the calling activity and receives
        // that activity's lifecycle events; in this path it has no close listener. Otherwise a new
        // USBankActivity starts with the analytics in its "analytics" extra.
        if (emitter != null) {
            BankActivityShard shard = new BankActivityShard(activity, shardIntent, null);
            shard.showDialogOnUiThread();
            emitter.addListener(shard);
        } else {
            activity.startActivity(shardIntent);
        }
    }
}
