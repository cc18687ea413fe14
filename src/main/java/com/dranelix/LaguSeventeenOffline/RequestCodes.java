package com.dranelix.LaguSeventeenOffline;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out a new request code for each PendingIntent, so two of them never replace each other.
 */
final class RequestCodes {
    /**
     * The first code handed out is 1001.
     */
    private static final AtomicInteger last = new AtomicInteger(1000);

    private RequestCodes() {
    }

    static int next() {
        // Being atomic, two threads calling at once never get the same code.
        return last.incrementAndGet();
    }
}
