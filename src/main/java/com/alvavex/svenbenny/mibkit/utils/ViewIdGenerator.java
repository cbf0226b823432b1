/*
 * Supplies integer ids for views from a process-wide counter, and UUID strings for blocks. The
 * counter is shared and only advanced through compare-and-set, so two concurrent callers never
 * receive the same value within one cycle.
 */
package com.alvavex.svenbenny.mibkit.utils;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Ids for views created in code and for blocks that the issue XML leaves without an id.
 */
public class ViewIdGenerator {

    private static final AtomicInteger sNextGeneratedId = new AtomicInteger(1);

    private ViewIdGenerator() {
    }

    /**
     * Returns a view id that does not clash with the ids aapt generates (those have a non-zero
     * high byte).
     */
    public static int generateViewId() {
        // Retries until its compare-and-set wins. Example: when the counter holds 0x00FFFFFF, that
        // value is returned and the counter wraps to 1.
        for (;;) {
            final int result = sNextGeneratedId.get();
            int newValue = result + 1;
            if (newValue > 0x00FFFFFF) {
                newValue = 1; // Roll over to 1, not 0.
            }
            if (sNextGeneratedId.compareAndSet(result, newValue)) {
                return result;
            }
        }
    }

    /**
     * Returns a random, unique block id.
     */
    public static String randomIdGenerator() {
        return UUID.randomUUID().toString();
    }
}
