/*
 * Keeps the credentials and cookie store it is built with. Each getClient call checks the
 * credentials and then hands out a new HttpClient over them.
 */
package com.ralnevan.ww.android.network;

import com.ralnevan.ww.android.network.lang.InvalidCredentialsConfigurationException;
import com.ralnevan.ww.android.network.util.Credentials;

import org.apache.http.client.CookieStore;

/**
 * The network handler of the HTTP servers. The game and the user are named by the credentials
 * (the Authorization header) and the session cookies; the analytics session, store visit and
 * versions it is also given are not part of the calls (the store visit goes in the credit body).
 */
public class HttpNetworkHandler implements NetworkHandler {
    private final Credentials credentials;
    private final CookieStore cookieStore;

    public HttpNetworkHandler(Credentials creds, CookieStore cookieStore, String eventSessionId,
            String endpoint, String gameId, String gameVersion, String sdkVersion) {
        this.credentials = creds;
        this.cookieStore = cookieStore;
    }

    @Override
    public HttpClient getClient(int kind) throws InvalidCredentialsConfigurationException {
        // Checked on every call, so credentials completed after construction are accepted later.
        // kind does not change the result.
        if (credentials == null || !credentials.isComplete()) {
            throw new InvalidCredentialsConfigurationException("The consumer key and secret are not set");
        }
        // The client clones the credentials at this moment, so later changes do not reach clients
        // already handed out. The cookie store is shared with all of them.
        return new HttpClient(credentials, cookieStore);
    }
}
