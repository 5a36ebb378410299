package com.ralnevan.global.android;

import com.ralnevan.stubs.server.RalnevanServer;

/** The arguments an SDK callback was called with, for the account tests: {@code cb = (a, b) -> reply.is(a, b)}. */
final class Reply {
    private volatile Object[] args;

    void is(final Object... args) {
        this.args = args;
    }

    /** Runs the main looper until the callback came, and gives its arguments (the next await waits for the next call). */
    Object[] await() throws InterruptedException {
        RalnevanServer.idleUntil(() -> args != null);
        final Object[] a = args;
        args = null;
        return a;
    }
}
