/*
 * Keeps running totals of elapsed time and bytes moved, and toString labels the time as
 * milliseconds. getRate derives throughput from the two totals through MathUtils.getRate, and
 * reset zeroes both totals so the object can be reused.
 */
package com.renrilin.backup.save;

import com.renrilin.utils.MathUtils;

import java.io.Serializable;

public final class Duration implements Serializable {
    private static final long serialVersionUID = -1033919848985250152L;

    private long time;
    private long bytes;

    public final void reset() {
        time = 0;
        bytes = 0;
    }

    public final long getTime() {
        return time;
    }

    public final void addTime(long time) {
        this.time += time;
    }

    public final long getBytes() {
        return bytes;
    }

    public final void addBytes(long bytes) {
        this.bytes += bytes;
    }

    /**
     * Adds to both totals in one call, so a time slice and the bytes moved during it stay paired.
     */
    public final void addTimeAndBytes(long time, long bytes) {
        this.time += time;
        this.bytes += bytes;
    }

    public final double getRate() {
        return (MathUtils.getRate(bytes, time));
    }

    @Override
    public final String toString() {
        return time + " ms; " + com.renrilin.io.Byte.formatSmartly(bytes) + " (" + com.renrilin.io.Byte.formatSmartlyInBits(getRate()) + "ps)";
    }
}
