/*
 * Robolectric tests of HttpClient's failure handling: a refused connection, a 401 from the server,
 * a non-JSON page, and credentials missing their secret. Each test starts its own RalnevanServer,
 * whose consumer key and secret match the Credentials set here, and stops it afterwards.
 * client(host) builds a client through HttpNetworkHandler. call sends a GET and polls the main
 * looper until either handler method has stored its result.
 */
package com.ralnevan.ww.android.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import android.os.Looper;

import com.ralnevan.global.android.TestGame;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.lang.ServerError;
import com.ralnevan.stubs.server.RalnevanServer;
import com.ralnevan.ww.android.network.lang.InvalidCredentialsConfigurationException;
import com.ralnevan.ww.android.network.util.AuthUtils;
import com.ralnevan.ww.android.network.util.Credentials;

import org.apache.http.client.CookieStore;
import org.apache.http.impl.client.BasicCookieStore;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class HttpClientTest {
    private RalnevanServer server;
    /**
     * One cookie store shared by every client built within a test.
     */
    private final CookieStore cookies = new BasicCookieStore();
    private final Credentials credentials = new Credentials();

    @Before
    public void startServer() throws Exception {
        server = new RalnevanServer("{'game': {'consumer_key': 'key', 'consumer_secret': 'secret', 'app_key': 'app'}}").start();
        credentials.setConsumerKey("key");
        credentials.setConsumerSecret("secret");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private HttpClient client(String host) throws InvalidCredentialsConfigurationException {
        // The handler takes the shared credentials and cookies; the client is then given host
        // credentials for the app key "app".
        final HttpClient client = new HttpNetworkHandler(credentials, cookies, "event-session", null, "app", "1.0", "2.0").getClient(1);
        client.setCredentials(AuthUtils.createCredentials(host, "app"));
        return client;
    }

    /** Sends a GET request and returns what reached the handler: a JSONObject or an Error. */
    private Object call(HttpClient client, String path) throws Exception {
        final HttpRequest request = new HttpRequest();
        request.setMethod("GET");
        request.setPath(path);
        final AtomicReference<Object> result = new AtomicReference<Object>();
        // Both methods assert that they run on the main looper, so every answer, success or error,
        // must be delivered there; the result holds either a JSONObject or an Error.
        client.send(request, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject json) {
                assertSame(Looper.getMainLooper(), Looper.myLooper());
                result.set(json);
            }

            @Override
            public void onError(Error error, JSONObject json) {
                assertSame(Looper.getMainLooper(), Looper.myLooper());
                result.set(error);
            }
        });
        TestGame.idleUntil(() -> result.get() != null);
        return result.get();
    }

    @Test
    public void failuresAreMappedToTheErrorsCallersExpect() throws Exception {
        // Port 0 makes the system pick a free port; closing the socket at once leaves nothing
        // listening there, so the connection fails and is reported as NETWORK_UNAVAILABLE.
        final ServerSocket closed = new ServerSocket(0);
        closed.close();
        assertEquals(ErrorMap.NETWORK_UNAVAILABLE.getCode(),
                ((Error) call(client("127.0.0.1:" + closed.getLocalPort()), "users/@me")).getCode());

        final ServerError notSignedIn = (ServerError) call(client(server.host()), "users/@me");
        assertEquals(401, notSignedIn.getCode());
        assertEquals("not signed in", notSignedIn.getMessage());

        // A web page is no JSON.
        assertEquals(ErrorMap.SERVER_UNEXPECTED_RESPONSE.getCode(),
                ((Error) call(client(server.host()), "android/2/en/pages/top")).getCode());

        // With the secret cleared, building a client must throw
        // InvalidCredentialsConfigurationException; fail() runs only if no exception is thrown.
        credentials.setConsumerSecret(null);
        try {
            client(server.host());
            fail();
        } catch (InvalidCredentialsConfigurationException expected) {
        }
    }
}
