/*
 * A checked exception carrying only a message, so callers of getClient must catch it or declare
 * it.
 */
package com.ralnevan.ww.android.network.lang;

/**
 * Thrown when a client is asked for with credentials that cannot sign a request: no consumer key
 * or secret.
 */
public class InvalidCredentialsConfigurationException extends Exception {
    private static final long serialVersionUID = 1L;

    public InvalidCredentialsConfigurationException(String message) {
        super(message);
    }
}
