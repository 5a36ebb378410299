/*
 * Collects the arguments an asynchronous SDK callback receives, so a test can wait for them and
 * assert on them. set stores them from whatever thread runs the callback, and get idles the main
 * looper until they arrive. await also clears them, so one Answer can be reused across several
 * calls.
 */
package com.ralnevan.global.android;

import static org.junit.Assert.assertEquals;

import com.ralnevan.global.android.data.User;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.lang.SimpleAPIStatus;

import java.util.ArrayList;
import java.util.List;

/** What an SDK callback was given: pass {@code answer::set} (or a lambda calling it) as the callback. */
public final class Answer {
    /**
     * volatile because the callback can run on a different thread from the one waiting in get.
     */
    private volatile Object[] args;

    public void set(Object... args) {
        this.args = args;
    }

    /** The callback's arguments, once it ran (the main looper runs meanwhile). */
    public Object[] get() throws InterruptedException {
        TestGame.idleUntil(() -> args != null);
        return args;
    }

    /** As get, and the next get waits for the next call. */
    public Object[] await() throws InterruptedException {
        final Object[] r = get();
        args = null;
        return r;
    }

    /** The callback's arguments after a success status. */
    public Object[] ok() throws InterruptedException {
        final Object[] r = get();
        // The error in r[1] is used as the failure message, so a failed call shows why it failed.
        assertEquals(String.valueOf(r[1]), SimpleAPIStatus.success, r[0]);
        return r;
    }

    /** Asserts that the callback had an error status and the given error. */
    public void failed(ErrorMap expected) throws InterruptedException {
        assertEquals(SimpleAPIStatus.error, get()[0]);
        // Compares the entry's ordinal with the reported code; args is read straight after get
        // found it filled.
        assertEquals(expected.ordinal(), ((Error) args[1]).getCode());
    }

    public static List<String> nicknames(Object users) {
        final List<String> names = new ArrayList<String>();
        for (Object user : (List<?>) users) {
            names.add(((User) user).getNickname());
        }
        return names;
    }
}
