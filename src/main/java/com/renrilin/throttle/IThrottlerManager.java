/*
 * A factory for throttler instances that all run on one shared cycle. setPriority sets the run
 * share for all of them, and the supplier overload lets a caller skip throttling whenever the
 * supplier returns false.
 */
package com.renrilin.throttle;

import java.util.function.BooleanSupplier;

/**
 * Hands out throttler instances that share one run/sleep cycle, and sets how much of each cycle
 * they may run.
 */
public interface IThrottlerManager {

    /**
     * @param percent the share of each cycle the instances may run, 1 to 100.
     */
    void setPriority(int percent);

    IThrottlerInstance getInstance();

    /**
     * @param shouldThrottleSupplier asked before each throttle whether to throttle at all.
     */
    IThrottlerInstance getInstance(BooleanSupplier shouldThrottleSupplier);

    String getInfo();
}
