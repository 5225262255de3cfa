/*
 * A per-thread throttle handle: a worker calls throttle() or check() between units of work, and
 * getPriority and getInfo report its setting.
 */
package com.renrilin.throttle;

import com.renrilin.io.ControlException;

/**
 * Called by a working thread between units of work; sleeps when the thread has used up its run
 * time of the current cycle.
 */
public interface IThrottlerInstance {

    void throttle();

    /**
     * Throttles, and throws when the work is to stop.
     */
    void check() throws ControlException;

    int getPriority();

    String getInfo();
}
