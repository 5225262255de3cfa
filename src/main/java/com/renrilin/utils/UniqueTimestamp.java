/*
 * Issues strictly increasing millisecond values for each instance.
 */
package com.renrilin.utils;

/**
 * Gives millisecond timestamps that never repeat: a call within the same millisecond as the last
 * one gets the last value plus one.
 */
public class UniqueTimestamp {

    private long last = 0;

    public synchronized long getNextTimestamp() {
        long now = System.currentTimeMillis();
        // E.g. two calls while the clock reads 1000 give 1000, then 1001; if the clock goes back,
        // the values keep rising by one.
        last = (now > last) ? now : last + 1;
        return last;
    }
}
