/*
 * Forwards log calls to android.util.Log behind a static on/off flag per level. Each long-named
 * method checks its own flag and, when it is set, passes the tag, message and any Throwable
 * unchanged to the matching Log method. The one-letter methods delegate to those, so every call
 * goes through one of the five flags.
 */
package com.ralnevan.global.android.support;

import android.util.Log;

/**
 * Static level switches in front of android.util.Log. Verbose and debug start off, so their calls
 * are dropped and their message strings are built for nothing. Info, warn and error pass through.
 */
public final class Logger
{
    /**
     * Each level has its own switch rather than a shared threshold, so turning one level off does
     * not silence or enable any other.
     */
    private static boolean verboseEnabled = false;
    private static boolean debugEnabled = false;
    private static boolean infoEnabled = true;
    private static boolean warnEnabled = true;
    private static boolean errorEnabled = true;

    public static void verbose(final String tag, final String message) {
        if (verboseEnabled) {
            Log.v(tag, message);
        }
    }

    public static void debug(final String tag, final String message) {
        if (debugEnabled) {
            Log.d(tag, message);
        }
    }

    /**
     * The Throwable overloads pass the stack trace to Log under the same level switch.
     */
    public static void debug(final String tag, final String message, final Throwable throwable)
    {
        if (debugEnabled) {
            Log.d(tag, message, throwable);
        }
    }

    public static void info(final String tag, final String message) {
        if (infoEnabled) {
            Log.i(tag, message);
        }
    }

    public static void warn(final String tag, final String message) {
        if (warnEnabled) {
            Log.w(tag, message);
        }
    }

    public static void warn(final String tag, final String message, final Throwable throwable) {
        if (warnEnabled) {
            Log.w(tag, message, throwable);
        }
    }

    public static void error(final String tag, final String message) {
        if (errorEnabled) {
            Log.e(tag, message);
        }
    }

    public static void error(final String tag, final String message, final Throwable throwable)
    {
        if (errorEnabled) {
            Log.e(tag, message, throwable);
        }
    }

    /**
     * This overload is gated by infoEnabled, like the two-argument info above, even though it sits
     * apart from it.
     */
    public static void info(final String tag, final String message, final Throwable throwable) {
        if (infoEnabled) {
            Log.i(tag, message, throwable);
        }
    }

    /**
     * The short names map to verbose, debug, info and error. Warn has no short form, and none of
     * the short forms take a Throwable.
     */
    public static void v(final String tag, final String message) {
        verbose(tag, message);
    }

    public static void d(final String tag, final String message) {
        debug(tag, message);
    }

    public static void i(final String tag, final String message) {
        info(tag, message);
    }

    public static void e(final String tag, final String message) {
        error(tag, message);
    }
}
