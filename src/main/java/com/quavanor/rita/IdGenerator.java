/*
 * Hands out increasing int codes from one process-wide atomic counter, so concurrent callers never
 * get the same code; the first code is 1.
 */
package com.quavanor.rita;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out a fresh request code per call, so PendingIntents never share one.
 */
public final class IdGenerator {
    private static final AtomicInteger lastId = new AtomicInteger();

    private IdGenerator() {
    }

    public static int nextId() {
        return lastId.incrementAndGet();
    }
}
