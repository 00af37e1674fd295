/*
 * Supplies process-wide distinct integers from one atomic counter shared by all callers.
 */
package com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes for PendingIntents. Each call gives a new code, so PendingIntents that
 * differ only in their extras are never taken for the same one.
 */
public final class RequestCodes {
    /**
     * Starts at 1000, so the first call returns 1001; incrementAndGet keeps the codes distinct
     * across threads.
     */
    private static final AtomicInteger lastCode = new AtomicInteger(1000);

    private RequestCodes() {
    }

    public static int next() {
        return lastCode.incrementAndGet();
    }
}
