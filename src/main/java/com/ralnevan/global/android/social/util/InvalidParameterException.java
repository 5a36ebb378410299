/*
 * A checked exception whose message comes from nothing, a given string, or a string resource id.
 */
package com.ralnevan.global.android.social.util;

import com.ralnevan.annotations.proguard.PublicAPI;
import com.ralnevan.global.android.Ralnevan;

/**
 * A parameter given to the SDK is missing or not valid.
 */
@PublicAPI
public class InvalidParameterException extends Exception {
    private static final long serialVersionUID = 1L;

    public InvalidParameterException() {
        super();
    }

    public InvalidParameterException(String message) {
        super(message);
    }

    /** The message is the string resource of that id. */
    public InvalidParameterException(int messageId) {
        // The text is looked up when the exception is constructed, so the message is fixed from
        // the resources at that moment.
        super(Ralnevan.__private.getString(messageId));
    }
}
