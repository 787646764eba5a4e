/*
 * Keeps one process-wide counter that next() increments atomically, so concurrent callers always
 * get distinct codes.
 */
package com.mivorio.dev459376.app855359;

import java.util.concurrent.atomic.AtomicInteger;

/*
 * Hands out request codes for PendingIntents, a new one on each call, so that two pending intents
 * for the same component do not replace each other.
 */
public final class RequestCodes {

    /**
     * Starts at 0, so the first code is 1; after Integer.MAX_VALUE the counter wraps to negative
     * values.
     */
    private static final AtomicInteger lastCode = new AtomicInteger(0);

    private RequestCodes() {
    }

    public static int next() {
        return lastCode.incrementAndGet();
    }
}
