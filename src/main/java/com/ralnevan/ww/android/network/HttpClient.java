/*
 * Each send hands the request to a shared daemon thread pool. The worker builds the URL, adds the
 * Authorization header and runs the request through one Apache client for the whole process. It
 * reads the whole body before closing the response, wraps the outcome in a Runnable and posts it
 * to the main looper, so handlers always run on the main thread and never do I/O. Each instance
 * has its own copy of the credentials and an optional URL override. The cookie store passed in is
 * shared, so cookies set by any response are seen by every client built on that store.
 */
package com.ralnevan.ww.android.network;

import android.os.Handler;
import android.os.Looper;

import com.ralnevan.ww.android.network.util.Credentials;

import org.apache.http.Consts;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.util.EntityUtils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Sends requests to one of the platform's servers off the main thread and hands each answer to
 * its handler on the main thread. Requests carry the game's and the user's identity (the
 * Authorization header of the credentials) and the cookies of the shared cookie store, and the
 * cookies the server sets land back in that store.
 */
public class HttpClient {
    /**
     * A cached pool adds a thread for each concurrent request and reuses idle ones. Because the
     * threads are daemon threads, pending requests do not keep the process alive.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            final Thread thread = new Thread(r, "ralnevan-http");
            thread.setDaemon(true);
            return thread;
        }
    });
    /**
     * Created lazily by client() and shared by every instance, whatever its credentials.
     */
    private static CloseableHttpClient apacheClient;

    private final Credentials credentials;
    private final CookieStore cookieStore;
    private String url;

    public HttpClient(Credentials credentials, CookieStore cookieStore) {
        // The credentials are cloned, so setCredentials changes only this client. The cookie store
        // is used as given and shared with whoever passed it, while a null store gives a fresh one
        // only this client sees.
        this.credentials = credentials != null ? credentials.clone() : new Credentials();
        this.cookieStore = cookieStore != null ? cookieStore : new BasicCookieStore();
    }

    /** Adds the values set in these credentials (host, token) to the client's. */
    public void setCredentials(Credentials credentials) {
        this.credentials.update(credentials);
    }

    /** An absolute URL, used instead of the credentials' host. */
    public void setUrl(String url) {
        this.url = url;
    }

    public void send(HttpRequest request, HttpResponseHandler handler) {
        // The Handler is created on the caller's thread but bound to the main looper, so send may
        // be called from any thread.
        final Handler mainThread = new Handler(Looper.getMainLooper());
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Runnable answer;
                try {
                    final CloseableHttpResponse response = execute(request);
                    try {
                        // answer reads the whole body before the finally closes the response; the
                        // handler later gets only these values.
                        answer = answer(handler, response);
                    } finally {
                        response.close();
                    }
                } catch (Exception e) {
                    // Any failure with no answer in hand reaches onFailure with a null body,
                    // whether it happened building the URL, connecting or reading the body.
                    // toError relies on that null to tell "no answer" apart.
                    answer = new Runnable() {
                        @Override
                        public void run() {
                            handler.onFailure(e, null);
                        }
                    };
                }
                // Exactly one Runnable is posted per send, for success and failure alike.
                mainThread.post(answer);
            }
        });
    }

    private CloseableHttpResponse execute(HttpRequest request) throws Exception {
        String target = url != null ? url : "http://" + credentials.getServerUrl() + "/";
        if (request.path != null) {
            target = (target.endsWith("/") ? target : target + "/")
                    + (request.path.startsWith("/") ? request.path.substring(1) : request.path);
        }
        // The query list is appended after any query the path already carries.
        final RequestBuilder builder = RequestBuilder.create(request.method).setCharset(Consts.UTF_8)
                .setUri(new URIBuilder(target).addParameters(request.query).build()).setEntity(request.body);
        if (request.params != null) {
            // RequestBuilder turns these into a form body for POST or PUT when no entity is set,
            // and into query parameters otherwise.
            builder.addParameters(request.params.getParams().toArray(new NameValuePair[0]));
        }
        // The header is left out while the credentials have no authorization.
        if (credentials.getAuthorization() != null) {
            builder.addHeader("Authorization", credentials.getAuthorization());
        }
        final HttpClientContext context = HttpClientContext.create();
        // A fresh context for each request points at the shared store, so cookies are read from it
        // and the server's cookies are written back to it.
        context.setCookieStore(cookieStore);
        return client().execute(builder.build(), context);
    }

    /**
     * Runs on the worker thread, so the body's I/O happens here; only the status, reason and text
     * are captured for the main thread.
     */
    private static Runnable answer(HttpResponseHandler handler, HttpResponse response) throws Exception {
        final int status = response.getStatusLine().getStatusCode();
        final String reason = response.getStatusLine().getReasonPhrase();
        // A response with no entity, such as a 204, gives "" rather than null, which keeps it
        // apart from the no-answer case.
        final String body = response.getEntity() != null ? EntityUtils.toString(response.getEntity(), Consts.UTF_8) : "";
        return new Runnable() {
            @Override
            public void run() {
                // Only 200 to 299 succeed. A 204 gives onSuccess(""), while a 404 or 500 goes to
                // onFailure with an HttpResponseException carrying the status and reason, plus the
                // body text.
                if (status / 100 == 2) {
                    handler.onSuccess(body);
                } else {
                    handler.onFailure(new HttpResponseException(status, reason), body);
                }
            }
        };
    }

    /**
     * One client for the process. Only plain sockets are registered: every URL the SDK builds is
     * http://, and the TLS set-up clashes with the org.apache.http classes Android itself holds.
     */
    private static synchronized CloseableHttpClient client() {
        // Synchronized, so concurrent first calls still build only one client.
        if (apacheClient == null) {
            apacheClient = HttpClients.custom().setConnectionManager(new PoolingHttpClientConnectionManager(
                    RegistryBuilder.<ConnectionSocketFactory>create()
                            .register("http", PlainConnectionSocketFactory.getSocketFactory()).build()))
                    .build();
        }
        return apacheClient;
    }
}
