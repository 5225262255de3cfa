/*
 * Counts repeats of one logged error. The throwable is fixed at construction, the count starts at
 * zero, and toString shows both.
 */
package com.ixlatra.common.cpc;

import java.io.Serializable;

/**
 * One kind of error the service logged, with how often it was logged since the last report to
 * the CPC. The throwable is the first one seen of its kind.
 */
public class LogHandlerError implements Serializable {

    private static final long serialVersionUID = 2815980090960515739L;

    private final Throwable thrown;
    private int count;

    public LogHandlerError(Throwable thrown) {
        this.thrown = thrown;
    }

    /**
     * Synchronized so that increments from several logging threads are not lost.
     */
    public synchronized void incrementCount() {
        count++;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[count=" + count + ", thrown=" + thrown + "]";
    }
}
