package com.facebook.android;

/**
 * Stand-in (Facebook is a sign-in service, not rebuilt): a dialog of the Facebook stand-in
 * ({@link Facebook}) that could not open.
 */
public class DialogError extends Exception {
    private static final long serialVersionUID = 1L;

    /**
     * Takes only a message; the SDK's DialogError also takes an error code and a failing URL.
     */
    public DialogError(String message) {
        super(message);
    }
}
