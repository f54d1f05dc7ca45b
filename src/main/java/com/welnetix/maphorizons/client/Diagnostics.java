/*
 * Counts region colour lookups in process-wide atomic longs, so increments from any thread are not
 * lost. reset zeroes the counters, and summary formats them on one line for the diagnose command.
 */
package com.welnetix.maphorizons.client;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Diagnostic counters for the region-compute hook. {@link #summary()} prints them.
 */
public final class Diagnostics {

    public static final AtomicLong REGION_QUERIES = new AtomicLong();
    public static final AtomicLong REGION_NO_DH_DATA = new AtomicLong();
    public static final AtomicLong REGION_NOT_ALLOWED = new AtomicLong();
    public static final AtomicLong CHUNK_COLOUR_CALLS = new AtomicLong();
    public static final AtomicLong REGIONS_COMPUTED = new AtomicLong();

    private Diagnostics() {}

    /**
     * Each counter is zeroed in turn; the five are not cleared as one atomic step.
     */
    public static void reset() {
        REGION_QUERIES.set(0);
        REGION_NO_DH_DATA.set(0);
        REGION_NOT_ALLOWED.set(0);
        CHUNK_COLOUR_CALLS.set(0);
        REGIONS_COMPUTED.set(0);
    }

    /**
     * Each counter is read separately, so the line is not a single consistent snapshot while work
     * is running.
     */
    public static String summary() {
        return "Xaero region queries=" + REGION_QUERIES.get()
                + " (no DH data=" + REGION_NO_DH_DATA.get()
                + ", not allowed=" + REGION_NOT_ALLOWED.get()
                + "), chunk colour calls=" + CHUNK_COLOUR_CALLS.get()
                + ", regions computed=" + REGIONS_COMPUTED.get();
    }
}
