/*
 * Builds the server pieces a client needs from a bare host: Credentials holding only the host, and
 * absolute http URLs of the games list and of one game's badges. The badges URL is built on the
 * games URL.
 */
package com.ralnevan.ww.android.network.util;

/**
 * Builds what a client needs to reach one of the platform's servers. Hosts carry no scheme
 * (ServerMode); the game is named by its app key in paths, and signs with its consumer key.
 */
public final class AuthUtils {
    private AuthUtils() {
    }

    /** Credentials that send requests to the given host; HttpClient.setCredentials adds them. */
    public static Credentials createCredentials(String serverUrl, String appKey) {
        final Credentials credentials = new Credentials();
        credentials.setServerUrl(serverUrl);
        return credentials;
    }

    /** The absolute URL of the games list; a game's URL is this plus "/" and its app key. */
    public static String getGamesUrl(String serverUrl, String appKey) {
        return "http://" + serverUrl + "/games";
    }

    /** The absolute URL of the badges of the game with this app key. */
    public static String buildBadgesUrl(String serverUrl, String appKey) {
        // For app key abc, this ends in /games/abc/badges after the http-prefixed host.
        return getGamesUrl(serverUrl, appKey) + "/" + appKey + "/badges";
    }
}
