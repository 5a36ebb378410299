/*
 * Holds the game key and secret, the user's token and the host as plain strings, all null until
 * set. update merges another instance in field by field, and isComplete tells whether signing is
 * possible. getAuthorization renders the current values as one header string.
 */
package com.ralnevan.ww.android.network.util;

/**
 * Who a request speaks for: the game (consumer key and secret), the signed-in user (the access
 * token the sign-in answer carries) and the server it goes to (a host without scheme).
 */
public class Credentials implements Cloneable {
    private String consumerKey;
    private String consumerSecret;
    private String oauth2Token;
    private String serverUrl;

    public void setConsumerKey(String consumerKey) {
        this.consumerKey = consumerKey;
    }

    public void setConsumerSecret(String consumerSecret) {
        this.consumerSecret = consumerSecret;
    }

    public void setOAuth2Token(String oauth2Token) {
        this.oauth2Token = oauth2Token;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    /**
     * Package-private, so only code in this package can set the host.
     */
    void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    /** True when the game's key and secret are both there, so requests can be signed. */
    public boolean isComplete() {
        // An empty string counts as missing, the same as null.
        return consumerKey != null && consumerKey.length() > 0 && consumerSecret != null && consumerSecret.length() > 0;
    }

    /** The values set in other replace these; the ones it leaves null stay. */
    public void update(Credentials other) {
        // An empty string in other does replace a value; only null keeps the current one.
        if (other.consumerKey != null) consumerKey = other.consumerKey;
        if (other.consumerSecret != null) consumerSecret = other.consumerSecret;
        if (other.oauth2Token != null) oauth2Token = other.oauth2Token;
        if (other.serverUrl != null) serverUrl = other.serverUrl;
    }

    /**
     * The OAuth 1.0 PLAINTEXT Authorization header value, with the user's token once signed in;
     * null without a consumer key.
     */
    public String getAuthorization() {
        if (consumerKey == null) {
            return null;
        }
        // Example: key k, secret s and no token give OAuth oauth_consumer_key="k",
        // oauth_signature_method="PLAINTEXT", oauth_signature="s&". A token t appends ,
        // oauth_token="t". The signature is the secret, then & with an empty token secret after
        // it.
        return "OAuth oauth_consumer_key=\"" + consumerKey + "\", oauth_signature_method=\"PLAINTEXT\", oauth_signature=\""
                + consumerSecret + "&\"" + (oauth2Token != null ? ", oauth_token=\"" + oauth2Token + "\"" : "");
    }

    @Override
    public Credentials clone() {
        try {
            // Cannot fail, since the class is Cloneable. The copy is shallow, which is enough
            // because every field is an immutable String.
            return (Credentials) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
