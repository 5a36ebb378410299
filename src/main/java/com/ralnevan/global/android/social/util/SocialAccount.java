/*
 * Holds the id, token and type of one social-network account, set once by the constructor and read
 * back unchanged through the getters.
 */
package com.ralnevan.global.android.social.util;

import com.ralnevan.annotations.proguard.PublicAPI;

/**
 * An account of a social network (type "facebook"): its user id there and its access token.
 */
@PublicAPI
public class SocialAccount {
    private final String id;
    private final String token;
    private final String type;

    /**
     * No argument is checked, so a null is stored and returned as given.
     */
    public SocialAccount(String id, String token, String type) {
        this.id = id;
        this.token = token;
        this.type = type;
    }

    public String getId() {
        return id;
    }

    public String getToken() {
        return token;
    }

    public String getType() {
        return type;
    }
}
