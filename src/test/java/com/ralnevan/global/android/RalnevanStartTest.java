/*
 * Starts the SDK through TestGame as a game would and checks what the first initialize does. The
 * boot analytics events reach the server, and no request touches a session. The development-build
 * toast shows, the parameters are stored in the initParams preferences and a push registration
 * service is started. A second initialize with other values must leave the first start's app key
 * and SANDBOX mode in place.
 */
package com.ralnevan.global.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class RalnevanStartTest {

    @Test
    public void startsAsAGameDoesAndIgnoresASecondStart() throws Exception {
        final TestGame game = TestGame.start("");
        // The boot events reach the server.
        TestGame.idleUntil(() -> game.events().containsAll(Arrays.asList("ralnevanBoot", "InitialSetupSession")));

        assertTrue(Ralnevan.isInitialized());
        // No saved session: nothing is resumed and no user is signed in.
        assertFalse(Ralnevan.__private.isSessionReady());
        // Scans every request the server received; a path containing "session" would mean a saved
        // session was resumed.
        for (org.json.JSONObject call : game.server.received) {
            assertFalse(call.toString(), call.optString("path").contains("session"));
        }
        assertEquals(game.activity.getString(Ralnevan.__private.getResourceId("development_build")),
                ShadowToast.getTextOfLatestToast());
        final SharedPreferences saved = game.activity.getSharedPreferences("initParams", 0);
        assertEquals("app", saved.getString("appKey", null));
        assertEquals(ServerMode.SANDBOX.ordinal(), saved.getInt("serverMode", -1));
        final Intent registration = shadowOf(game.activity).getNextStartedService();
        assertEquals("com.google.android.c2dm.intent.REGISTER", registration.getAction());

        // Every argument differs from the first start, so any overwrite would show in the two
        // asserts below.
        Ralnevan.getInstance().initialize(game.activity, ServerMode.PRODUCTION, "other", "2.0", "k2", "s2");
        assertEquals("app", Ralnevan.getInstance().getAppKey());
        assertEquals(ServerMode.SANDBOX, Ralnevan.getInstance().getServerMode());
    }
}
