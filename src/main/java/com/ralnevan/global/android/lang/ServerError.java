/*
 * Adds only public constructors over Error's protected one, so a server code and message go
 * straight into the code and description fields, and the tunnel and parcel output are the same as
 * for any Error.
 */
package com.ralnevan.global.android.lang;

import com.ralnevan.annotations.proguard.PublicAPI;

/**
 * An error the server (or a web page) reported: its own code and message. The codes are the
 * server's, not ErrorMap's (e.g. 106: the Facebook e-mail is taken, 117: a new Facebook e-mail).
 */
@PublicAPI
public class ServerError extends Error {
    private static final long serialVersionUID = 1L;

    public ServerError(int code, String message) {
        super(code, message, null);
    }

    public ServerError(int code, String message, Throwable cause) {
        super(code, message, cause);
    }
}
