/*
 * Queues messages and shows them one display at a time, either as a shard attached to the
 * activity's lifecycle emitter or by starting a separate queue activity. enqueue adds to the
 * shared queue and at once tries to display. The static displayActive flag stays set from the
 * start of a display until a "FINISH_INTENT_FILTER" local broadcast or the shard's empty-queue
 * callback clears it. Calls made in between leave their messages queued and start nothing.
 */
package com.ralnevan.global.android;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.ralnevan.global.android.ui.ActivityLifeCycleEmitter;
import com.ralnevan.us.android.data.QueuedMessage;
import com.ralnevan.ww.android.social.ui.USMessageQueueActivity;
import com.ralnevan.ww.android.social.ui.USMessageQueueShard;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

public enum MessageQueueController {
    INSTANCE;

    protected static final String TAG = "MESSAGESTACK";
    /**
     * The queue is unbounded, so put in enqueue does not wait for space; getMessageQueue hands out
     * this same live instance.
     */
    BlockingQueue<QueuedMessage> messages = new LinkedBlockingQueue<QueuedMessage>();
    private static final AtomicBoolean displayActive = new AtomicBoolean(false);
    /**
     * Static so that the empty-queue callback reads it when it detaches the shard from the
     * emitter.
     */
    private static USMessageQueueShard currentShard = null;

    public static MessageQueueController getInstance() {
        return INSTANCE;
    }

    public final void enqueue(final Activity activity, final QueuedMessage queuedMessage)
        throws InterruptedException {
        messages.put(queuedMessage);
        tryDisplayMessages(activity);
    }

    public final BlockingQueue<QueuedMessage> getMessageQueue() {
        return messages;
    }

    /**
     * Attempt to display messages in the queue, either as a
     * {@link com.ralnevan.ww.android.social.ui.USMessageQueueShard} or by launching a
     * {@link com.ralnevan.ww.android.social.ui.USMessageQueueActivity}. Only
     * operates when there is an activity, a QueuedMessage on the queue and display is not
     * active
     *
     * @param activity from which to start the shard
     */
    public final void tryDisplayMessages(final Activity activity) {
        // The flag is tested last, so with no activity or an empty queue it is never claimed and
        // the call does nothing; compareAndSet lets only one caller start a display.
        if (activity != null && messages.peek() != null && displayActive
            .compareAndSet(false, true)) {
            // Registered on both display paths; it unregisters itself on the first matching
            // broadcast, so a new one is registered for each display.
            LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    LocalBroadcastManager.getInstance(activity).unregisterReceiver(this);
                    onDisplayFinished();
                }
            }, new IntentFilter("FINISH_INTENT_FILTER"));

            /* If the activity has a lifecycle emitter, execute as a shard. Otherwise, just launch the activity */
            final ActivityLifeCycleEmitter emitter = ActivityLifeCycleEmitter
                .getEmitterForHostActivity(activity);
            if (emitter != null) {
                USMessageQueueShard.IUSMessageQueueCallback callback = new USMessageQueueShard.IUSMessageQueueCallback() {
                    public void onQueueEmpty() {
                        emitter.removeListener(currentShard);
                        onDisplayFinished();
                    }
                };
                currentShard = new USMessageQueueShard(activity, callback);
                currentShard.resumeQueue();

                emitter.addListener(currentShard);
            } else {
                activity.startActivity(new Intent(activity, USMessageQueueActivity.class));
            }
        }
    }

    private synchronized void onDisplayFinished() {
        displayActive.set(false);
    }

}
