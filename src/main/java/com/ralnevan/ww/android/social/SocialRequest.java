/*
 * Funnels every social-server call of the package through send. send sets the client's credentials
 * for the host and app key, builds an HttpRequest from method, path and body, and hands it with
 * the caller's JSON handler to the client. sendOrReport adds error reporting for callers with no
 * throws clause, and params builds form or query parameters.
 */
package com.ralnevan.ww.android.social;

import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.ww.android.network.HttpClient;
import com.ralnevan.ww.android.network.HttpRequest;
import com.ralnevan.ww.android.network.JsonHttpResponseHandler;
import com.ralnevan.ww.android.network.NetworkHandler;
import com.ralnevan.ww.android.network.lang.InvalidCredentialsConfigurationException;
import com.ralnevan.ww.android.network.util.AuthUtils;
import com.ralnevan.ww.android.network.util.RequestParams;

import org.apache.http.HttpEntity;
import org.json.JSONObject;

/**
 * How the request classes of this package call the social server: one request to a path under
 * its host, made with the network handler's credentials (the game's key, the user's token) and
 * cookies. The answer reaches the handler on the main thread.
 */
final class SocialRequest {
    private SocialRequest() {
    }

    /**
     * body (or null): RequestParams are the form of a POST or PUT and the query of any other method;
     * an HttpEntity (a JsonBody) is sent as it is.
     */
    static void send(NetworkHandler nh, String host, String appKey, String method,
            String path, Object body, JsonHttpResponseHandler handler)
            throws InvalidCredentialsConfigurationException {
        final HttpClient client = nh.getClient(1);
        // Credentials for this host and app key are set on the client on every call.
        client.setCredentials(AuthUtils.createCredentials(host, appKey));
        final HttpRequest request = new HttpRequest();
        request.setMethod(method);
        request.setPath(path);
        // Any non-null body other than an HttpEntity or RequestParams fails the cast with a
        // ClassCastException; null passes the cast and is given to setBody as null params.
        if (body instanceof HttpEntity) {
            request.setBody((HttpEntity) body);
        } else {
            request.setBody((RequestParams) body);
        }
        client.send(request, handler);
    }

    /**
     * As send, for the calls that throw nothing: when the network handler gives no client (the
     * game's key or secret is missing), the handler hears RALNEVAN_NOT_INITIALIZED at once.
     */
    static void sendOrReport(NetworkHandler nh, String host, String appKey, String method,
            String path, Object body, JsonHttpResponseHandler handler) {
        try {
            send(nh, host, appKey, method, path, body, handler);
        } catch (InvalidCredentialsConfigurationException e) {
            // An empty JSONObject rather than null is passed, so handlers that read json, such as
            // signIn's check for "data", get no NullPointerException.
            handler.onError(new Error(ErrorMap.RALNEVAN_NOT_INITIALIZED, e), new JSONObject());
        }
    }

    /** Parameters from key, value pairs, in that order; a null value leaves its key out. */
    static RequestParams params(Object... pairs) {
        final RequestParams params = new RequestParams();
        // Pairs must come two by two with String keys: an odd count ends in
        // ArrayIndexOutOfBoundsException, and a non-String key in ClassCastException. Values go
        // through String.valueOf, so true becomes "true" and 42 becomes "42".
        for (int i = 0; i < pairs.length; i += 2) {
            if (pairs[i + 1] != null) {
                params.put((String) pairs[i], String.valueOf(pairs[i + 1]));
            }
        }
        return params;
    }
}
