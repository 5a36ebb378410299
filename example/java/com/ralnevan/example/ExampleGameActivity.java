/*
 * A minimal host activity that starts the SDK once in onCreate and forwards every later lifecycle
 * callback to the same SDK instance. Calls that enter a state reach the SDK after super. Calls
 * that leave a state reach it before super, so the SDK handles pause, stop and destroy before the
 * activity itself does.
 */
package com.ralnevan.example;

import android.app.Activity;
import android.os.Bundle;

import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.ServerMode;

/**
 * A game's own activity, the host's part and no more: it starts the SDK with the game's id,
 * version and consumer key and secret, and forwards its lifecycle. The SDK's servers are named by
 * the server mode; the ralnevan.host setting points them at another machine.
 */
public class ExampleGameActivity extends Activity {
    /**
     * ExampleGameRun builds its test server from these same constants, so changing one here
     * changes both sides of the run.
     */
    static final String GAME_ID = "example-game";
    static final String CONSUMER_KEY = "example-key";
    static final String CONSUMER_SECRET = "example-secret";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            Ralnevan.getInstance().initialize(this, ServerMode.SANDBOX, GAME_ID, "1.0", CONSUMER_KEY, CONSUMER_SECRET);
        } catch (Exception e) {
            // A failed initialize is rethrown unchecked, so the activity fails to create rather
            // than running without the SDK.
            throw new RuntimeException(e);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Ralnevan.getInstance().onResume();
    }

    @Override
    protected void onPause() {
        Ralnevan.getInstance().onPause();
        super.onPause();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        Ralnevan.getInstance().onRestart();
    }

    @Override
    protected void onStop() {
        Ralnevan.getInstance().onStop();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        Ralnevan.getInstance().onDestroy();
        super.onDestroy();
    }
}
