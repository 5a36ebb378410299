/*
 * Builds one NetworkHandler from the credentials, cookie store, session and game identifiers and
 * endpoint it is given.
 */
package com.ralnevan.ww.android.network;

import com.ralnevan.ww.android.network.util.Credentials;

import org.apache.http.client.CookieStore;

/** Makes the network handler of each request; Ralnevan's default makes HttpNetworkHandlers. */
public interface NetworkHandlerFactory {
    NetworkHandler create(Credentials creds, CookieStore cookieStore, String eventSessionId, String endpoint,
            String gameId, String gameVersion, String sdkVersion);
}
