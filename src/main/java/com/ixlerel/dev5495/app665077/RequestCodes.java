/*
 * Hands out increasing codes from one process-wide atomic counter that starts at 1, so no two
 * calls in a process get the same code, even from different threads.
 */
package com.ixlerel.dev5495.app665077;

import java.util.concurrent.atomic.AtomicInteger;

/** Request codes for PendingIntents, a new one per call, so that no two replace each other. */
public class RequestCodes {

    private static final AtomicInteger last = new AtomicInteger();

    public static int next() {
        return last.incrementAndGet();
    }
}
