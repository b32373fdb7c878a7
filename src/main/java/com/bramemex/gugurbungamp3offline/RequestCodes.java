/*
 * Hands out PendingIntent request codes from one process-wide atomic counter, so concurrent
 * callers never receive the same value.
 */
package com.bramemex.gugurbungamp3offline;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out PendingIntent request codes, a new one on every call. The counter starts from the
 * clock, so a restarted process does not hand out the codes of PendingIntents that still exist
 * from an earlier run (with flags 0 those would come back with their old extras).
 */
public final class RequestCodes {
    /**
     * Masking to 30 bits keeps the seed non-negative and leaves at least about a billion
     * increments before the counter would pass Integer.MAX_VALUE.
     */
    private static final AtomicInteger counter =
            new AtomicInteger((int) (System.currentTimeMillis() & 0x3fffffffL));

    private RequestCodes() {
    }

    public static int next() {
        return counter.incrementAndGet();
    }
}
