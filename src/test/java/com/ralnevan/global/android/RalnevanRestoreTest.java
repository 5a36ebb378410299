/*
 * Checks how the SDK recovers in a JVM where initialize was never called. First, login and
 * analytics calls are refused. Then restoreInitParams reads back what a previous start wrote to
 * the initParams preferences. Then RalnevanActivity is recreated from saved Bundles, first an
 * unreadable one and then a readable one. All steps share one RalnevanServer seeded with GAME and
 * user ann. Order matters: restoring the preferences configures services but leaves isInitialized
 * false, so only the later Bundle restore initializes the SDK, and the final saveInitData round
 * trip uses that restored activity.
 */
package com.ralnevan.global.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.ralnevan.global.android.activity.RalnevanActivity;
import com.ralnevan.global.android.data.User;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.social.util.IRalnevanHttpResponseHandler.OnLoginResponseHandler;
import com.ralnevan.stubs.server.RalnevanServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.math.BigInteger;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;

/** Job 3: a process that died after the game started the SDK; this JVM has not started it. */
@RunWith(RobolectricTestRunner.class)
public class RalnevanRestoreTest {

    /**
     * Funnels each of the three login outcomes into reply as a different type (User, Error or the
     * string "cancel"), so the asserts can cast the first stored value to the outcome they expect.
     */
    private static OnLoginResponseHandler handler(Answer reply) {
        return new OnLoginResponseHandler() {
            public void onComplete(User user) { reply.set(user); }
            public void onError(Error error) { reply.set(error); }
            public void onCancel() { reply.set("cancel"); }
        };
    }

    @Test
    public void restoresTheStartAfterTheProcessDied() throws Exception {
        // One user, id 7, whose login is expected to be refused first and to succeed once the SDK
        // is restored.
        final RalnevanServer server = new RalnevanServer("{" + TestGame.GAME
                + ", 'users': [{'id': '7', 'nickname': 'ann', 'password': 'pw', 'email': 'a@x'}]}").start();
        // Set before any SDK call so that ServerMode hosts resolve to this local server.
        System.setProperty(ServerMode.HOST_PROPERTY, server.host());
        final Application app = RuntimeEnvironment.getApplication();

        // Nothing is started yet: the calls are refused.
        final Answer reply = new Answer();
        // Without initialize, login is expected to report RALNEVAN_NOT_INITIALIZED through onError
        // rather than throw.
        Ralnevan.__private.loginWithUsernameAndPassword("ann", "pw", handler(reply));
        assertEquals(ErrorMap.RALNEVAN_NOT_INITIALIZED.getCode(), ((Error) reply.await()[0]).getCode());
        try {
            // Unlike login, this call must throw; any RuntimeException passes, and no throw
            // reaches fail().
            Ralnevan.getInstance().newAnalyticsActivity("Shop");
            fail();
        } catch (RuntimeException expected) {
        }

        // A notification opens the game: the parameters the first start saved configure the services.
        app.getSharedPreferences("initParams", 0).edit().putInt("serverMode", ServerMode.SANDBOX.ordinal())
                .putString("appKey", "app").putString("appVersion", "1.0").putString("socialConsumerKey", "key")
                .putString("socialConsumerSecret", "secret").commit();
        // The keys and the serverMode ordinal committed just above are the ones RalnevanStartTest
        // shows initialize writes.
        Ralnevan.__private.restoreInitParams(app);
        assertEquals("app", Ralnevan.getInstance().getAppKey());
        // The analytics session named Notification must reach the server; idleUntil pumps the
        // looper until the server's analytics array contains it.
        Ralnevan.getInstance().newAnalyticsActivity("Notification").onStart();
        TestGame.idleUntil(() -> server.data.has("analytics")
                && server.data.optJSONArray("analytics").toString().contains("\"session\":\"Notification\""));
        // Restoring from preferences is enough for services but does not count as initialization.
        assertFalse(Ralnevan.isInitialized());

        // A saved state that this build cannot read back (kept under another key): the game starts again from
        // its launch activity.
        final ComponentName launcher = new ComponentName(app, "com.example.GameActivity");
        // Gives the package manager a MAIN/LAUNCHER activity to resolve, which the relaunch path
        // is expected to start.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher,
                new IntentFilter(Intent.ACTION_MAIN) {{ addCategory(Intent.CATEGORY_LAUNCHER); }});
        // A freshly generated AES key, so the hex ciphertext below is well formed but not
        // something RalnevanActivity.decrypt can read back.
        final Cipher otherKey = Cipher.getInstance("AES");
        otherKey.init(Cipher.ENCRYPT_MODE, KeyGenerator.getInstance("AES").generateKey());
        final Bundle unreadable = new Bundle();
        unreadable.putString("serverMode", String.format("%032X", new BigInteger(1, otherKey.doFinal("SANDBOX".getBytes()))));
        // Both saved Bundles carry the installed package's versionCode under appVersionCode, next
        // to the encrypted fields.
        final int versionCode = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode;
        unreadable.putInt("appVersionCode", versionCode);
        // setup(bundle) creates the activity with this Bundle as saved state; unable to read it,
        // the activity leaves the SDK uninitialized and starts the launcher.
        final RalnevanActivity relaunching = Robolectric.buildActivity(RalnevanActivity.class).setup(unreadable).get();
        assertFalse(Ralnevan.isInitialized());
        assertEquals(launcher, shadowOf(relaunching).getNextStartedActivity().getComponent());

        // The game's activity comes back with the state it saved: the SDK starts again from it.
        final Bundle saved = new Bundle();
        // Each value goes through encrypt, the counterpart of the decrypt used on saved state
        // below.
        saved.putString("serverMode", RalnevanActivity.encrypt("SANDBOX"));
        saved.putString("appKey", RalnevanActivity.encrypt("app"));
        saved.putString("appVersion", RalnevanActivity.encrypt("1.0"));
        saved.putString("socialConsumerKey", RalnevanActivity.encrypt("key"));
        saved.putString("socialConsumerSecret", RalnevanActivity.encrypt("secret"));
        saved.putInt("appVersionCode", versionCode);
        // This time the state is readable, so creating the activity initializes the SDK with
        // SANDBOX and the saved keys.
        final RalnevanActivity activity = Robolectric.buildActivity(RalnevanActivity.class).setup(saved).get();
        assertTrue(Ralnevan.isInitialized());
        assertEquals(ServerMode.SANDBOX, Ralnevan.getInstance().getServerMode());
        // Login now reaches the server and returns user 7, showing that the restored keys are
        // accepted.
        Ralnevan.__private.loginWithUsernameAndPassword("ann", "pw", handler(reply));
        assertEquals("7", ((User) reply.await()[0]).getId());

        // And saves it again for the next time.
        final Bundle again = new Bundle();
        // saveInitData writes the current parameters into the Bundle encrypted; decrypting one
        // field confirms the round trip.
        RalnevanActivity.saveInitData(activity, again);
        assertEquals("secret", RalnevanActivity.decrypt(again.getString("socialConsumerSecret")));
    }
}
