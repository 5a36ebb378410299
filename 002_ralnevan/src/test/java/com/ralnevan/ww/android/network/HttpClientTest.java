package com.ralnevan.ww.android.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import com.ralnevan.global.android.image.ImageOptions;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.lang.ServerError;
import com.ralnevan.stubs.server.RalnevanServer;
import com.ralnevan.ww.android.network.lang.InvalidCredentialsConfigurationException;
import com.ralnevan.ww.android.network.util.AuthUtils;
import com.ralnevan.ww.android.network.util.Credentials;
import com.ralnevan.ww.android.network.util.ImageLoader;
import com.ralnevan.ww.android.network.util.RequestParams;

import org.apache.http.client.CookieStore;
import org.apache.http.impl.client.BasicCookieStore;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class HttpClientTest {
    private RalnevanServer server;
    private final CookieStore cookies = new BasicCookieStore();
    private final Credentials credentials = new Credentials();

    @Before
    public void startServer() throws Exception {
        server = new RalnevanServer("{'game': {'consumer_key': 'key', 'consumer_secret': 'secret', 'app_key': 'app'},"
                + " 'users': [{'id': '7', 'nickname': 'ann', 'password': 'pw'}]}").start();
        credentials.setConsumerKey("key");
        credentials.setConsumerSecret("secret");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private HttpClient client(final String host) throws InvalidCredentialsConfigurationException {
        final HttpClient client = new HttpNetworkHandler(credentials, cookies, "event-session", null, "app", "1.0", "2.0").getClient(1);
        client.setCredentials(AuthUtils.createCredentials(host, "app"));
        return client;
    }

    /** Sends the request and returns what reached the handler: a JSONObject or an Error. */
    private Object call(final HttpClient client, final String method, final String path, final RequestParams params)
            throws Exception {
        final HttpRequest request = new HttpRequest();
        request.setMethod(method);
        request.setPath(path);
        request.setBody(params);
        final AtomicReference<Object> result = new AtomicReference<Object>();
        client.send(request, new HttpResponseHandler2() {
            @Override
            public void onSuccess(final JSONObject json) {
                assertSame(Looper.getMainLooper(), Looper.myLooper());
                result.set(json);
            }

            @Override
            public void onError(final Error error, final JSONObject json) {
                assertSame(Looper.getMainLooper(), Looper.myLooper());
                result.set(error);
            }
        });
        RalnevanServer.idleUntil(() -> result.get() != null);
        return result.get();
    }

    @Test
    public void signedInCallCarriesTheSessionCookieAndToken() throws Exception {
        final RequestParams login = new RequestParams();
        login.put("username", "ann");
        login.put("password", "pw");
        final String token = ((JSONObject) call(client(server.host()), "POST", "session", login)).getString("access_token");
        credentials.setOAuth2Token(token);

        final JSONObject me = (JSONObject) call(client(server.host()), "GET", "users/@me", null);

        assertEquals("ann", me.getString("nickname"));
        final JSONObject request = server.received.get(server.received.size() - 1);
        assertTrue(request.getString("cookie").contains("ralnevan_session=" + token));
        assertTrue(request.getString("authorization").contains("oauth_consumer_key=\"key\""));
        assertTrue(request.getString("authorization").contains("oauth_token=\"" + token + "\""));
    }

    @Test
    public void failuresAreMappedToTheErrorsCallersExpect() throws Exception {
        final ServerSocket closed = new ServerSocket(0);
        closed.close();
        assertEquals(ErrorMap.NETWORK_UNAVAILABLE.getCode(),
                ((Error) call(client("127.0.0.1:" + closed.getLocalPort()), "GET", "users/@me", null)).getCode());

        final ServerError notSignedIn = (ServerError) call(client(server.host()), "GET", "users/@me", null);
        assertEquals(401, notSignedIn.getCode());
        assertEquals("not signed in", notSignedIn.getMessage());

        // A web page is no JSON.
        assertEquals(ErrorMap.SERVER_UNEXPECTED_RESPONSE.getCode(),
                ((Error) call(client(server.host()), "GET", "android/2/en/pages/top", null)).getCode());

        credentials.setConsumerSecret(null);
        try {
            client(server.host());
            fail();
        } catch (InvalidCredentialsConfigurationException expected) {
        }
    }

    @Test
    public void uploadedAvatarIsShownByTheImageLoader() throws Exception {
        final RequestParams login = new RequestParams();
        login.put("username", "ann");
        login.put("password", "pw");
        call(client(server.host()), "POST", "session", login);
        final File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "avatar.png");
        final FileOutputStream out = new FileOutputStream(file);
        Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        final AtomicReference<String> url = new AtomicReference<String>();
        new FileUploadTask(client(server.host()), "7", file, new RalnevanJsonHttpResponseHandler() {
            @Override
            public void onSuccess(final String body) {
                url.set(body);
            }
        }).upload();
        RalnevanServer.idleUntil(() -> url.get() != null);
        assertEquals(url.get(), ((JSONObject) call(client(server.host()), "GET", "users/7", null)).getString("thumbnailUrl"));

        final ImageView view = new ImageView(RuntimeEnvironment.getApplication());
        new ImageLoader().load(url.get(), view, null, new ImageOptions(10, 0));
        RalnevanServer.idleUntil(() -> view.getDrawable() != null);
        final Bitmap shown = ((BitmapDrawable) view.getDrawable()).getBitmap();
        assertNotNull(shown);
        assertEquals(10, shown.getWidth());
        assertEquals(5, shown.getHeight());
    }
}
