/*
 * Runs the example activity end to end. It starts a test server configured with the activity's
 * game id and key pair, and points the SDK at it through the host system property. It then drives
 * the activity through its lifecycle and waits for analytics events to arrive. Last, it prints the
 * SDK state, the last toast and every event the server received.
 */
package com.ralnevan.example;

import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.ServerMode;
import com.ralnevan.global.android.TestGame;
import com.ralnevan.stubs.server.RalnevanServer;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the example game under Robolectric (standing in for the Android host) against the server
 * stand-in, and prints what the SDK did. Run it with:
 * mvn -B test -Dtest=ExampleGameRun -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleGameRun {

    @Test
    public void run() throws Exception {
        final RalnevanServer server = new RalnevanServer("{'game': {'consumer_key': '" + ExampleGameActivity.CONSUMER_KEY
                + "', 'consumer_secret': '" + ExampleGameActivity.CONSUMER_SECRET + "', 'app_key': '"
                + ExampleGameActivity.GAME_ID + "'}}").start();
        // Set before the activity is built, because initialize runs inside setup() and must
        // already see the test server's host.
        System.setProperty(ServerMode.HOST_PROPERTY, server.host());
        System.out.println("Server stand-in at " + server.host());

        final ActivityController<ExampleGameActivity> game = Robolectric.buildActivity(ExampleGameActivity.class).setup();
        // setup() runs create, start and resume, and the run waits for three events before
        // pausing; pause, stop and destroy must then add at least four more to reach seven.
        TestGame.idleUntil(() -> events(server).length() >= 3);
        game.pause().stop().destroy();
        TestGame.idleUntil(() -> events(server).length() >= 7);

        System.out.println("SDK initialized: " + Ralnevan.isInitialized() + ", server mode "
                + Ralnevan.getInstance().getServerMode() + ", SDK version " + Ralnevan.getInstance().getSDKVersion());
        System.out.println("Saved session resumed: " + Ralnevan.__private.isSessionReady());
        System.out.println("Notice shown: " + ShadowToast.getTextOfLatestToast());
        final JSONArray events = events(server);
        for (int i = 0; i < events.length(); i++) {
            System.out.println("Event reached the server: " + events.getJSONObject(i).getString("name")
                    + " (game " + events.getJSONObject(i).getString("app_key") + ")");
        }
        server.stop();
    }

    /**
     * Returns an empty array until the first event arrives, so the length checks in the waits
     * never meet null.
     */
    private static JSONArray events(RalnevanServer server) {
        final JSONArray events = server.data.optJSONArray("analytics");
        return events == null ? new JSONArray() : events;
    }
}
