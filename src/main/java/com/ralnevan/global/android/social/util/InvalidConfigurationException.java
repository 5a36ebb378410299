/*
 * A checked exception that carries only a message, so every caller must catch or declare it.
 */
package com.ralnevan.global.android.social.util;

import com.ralnevan.annotations.proguard.PublicAPI;

/**
 * The SDK is not configured (initialized) as the call needs, e.g. no consumer key.
 */
@PublicAPI
public class InvalidConfigurationException extends Exception {
    private static final long serialVersionUID = 1L;

    public InvalidConfigurationException(String message) {
        super(message);
    }
}
