/*
 * Hosts a USMessageQueueShard as its lifecycle listener. When the queue is empty, it finishes and
 * sends a local FINISH_INTENT_FILTER broadcast so that listening components can close as well.
 */
package com.ralnevan.ww.android.social.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Window;

import com.ralnevan.global.android.ui.ShardHostActivity;

public class USMessageQueueActivity extends ShardHostActivity
{

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        setLifeCycleListener(new USMessageQueueShard(this, new USMessageQueueShard.IUSMessageQueueCallback()
        {

            @Override
            public void onQueueEmpty()
            {
                USMessageQueueActivity.this.finish();
                LocalBroadcastManager.getInstance(USMessageQueueActivity.this).sendBroadcast(new Intent("FINISH_INTENT_FILTER"));
            }
        }));
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }
}
