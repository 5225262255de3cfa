/*
 * Shared constants for backup space: a marker for no limit, a 98% fullness fraction, and
 * one-gibibyte minimums.
 */
package com.renrilin.backup;

public interface AllottedSpace {

    /**
     * A negative value stands outside any real byte count.
     */
    public static final long UNLIMITED = -1;

    public static final double FULL_PERCENTAGE = 0.98;

    /**
     * 1 GB
     */
    public static final long MIN_ALLOTTED = 1024 * 1024 * 1024;

    /**
     * 1 GB
     */
    public static final long MIN_FREE = 1024 * 1024 * 1024;
}
