package com.facebook.android;

/**
 * Stand-in (Facebook is a sign-in service, not rebuilt): an error answer of the Facebook stand-in
 * ({@link Facebook}).
 */
public class FacebookError extends Exception {
    private static final long serialVersionUID = 1L;

    /**
     * Only the message form; the SDK's FacebookError also takes an error type and code.
     */
    public FacebookError(String message) {
        super(message);
    }
}
