package com.ralnevan.android.analytics.internal;

import static org.junit.Assert.assertEquals;

import com.ralnevan.global.android.ServerMode;
import com.ralnevan.global.android.TestGame;
import com.ralnevan.stubs.server.RalnevanServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.ServerSocket;

@RunWith(RobolectricTestRunner.class)
public class RequestQueueTest {

    @After
    public void clearHost() {
        System.clearProperty(ServerMode.HOST_PROPERTY);
    }

    @Test
    public void eventThatCouldNotBeSentIsKeptAndSentAgain() throws Exception {
        final RalnevanServer server = new RalnevanServer(
                "{'game': {'consumer_key': 'key', 'consumer_secret': 'secret', 'app_key': 'app'}}").start();
        final ServerSocket closed = new ServerSocket(0);
        closed.close();
        System.setProperty(ServerMode.HOST_PROPERTY, "127.0.0.1:" + closed.getLocalPort());
        final EventReporterSessionFactory factory = new EventReporterSessionFactory(
                EventReporterSessionFactory.TargetServer.sandbox, "US", "app", "1.0", "2.0", RuntimeEnvironment.getApplication());
        factory.setUser(7, "ann");

        factory.createSession("Ralnevan").report(new AnalyticsEvent("FRIENDPICKERPICK", 3));
        final File kept = RuntimeEnvironment.getApplication().getFileStreamPath(RequestQueue.FAILED_EVENTS_FILE);
        TestGame.idleUntil(kept::exists);

        System.setProperty(ServerMode.HOST_PROPERTY, server.host());
        factory.getRequestQueue().retryFailedRequests();
        TestGame.idleUntil(() -> server.data.has("analytics"));
        server.stop();

        final JSONObject event = server.data.getJSONArray("analytics").getJSONObject(0);
        assertEquals("FRIENDPICKERPICK", event.getString("name"));
        assertEquals(3, event.getJSONObject("payload").getInt("value"));
        assertEquals(7, event.getLong("user_id"));
        assertEquals(false, kept.exists());
    }
}
