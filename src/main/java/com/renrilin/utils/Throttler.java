package com.renrilin.utils;

import com.renrilin.io.Control;
import com.renrilin.io.ControlException;

import java.util.Iterator;
import java.util.WeakHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Throttles Control actions.
 * 
 * 
 */
public final class Throttler {

    private static final Logger log = Logger.getLogger(Throttler.class.getName());

    // Instances created by this throttler, held by weak keys so that instances
    // no longer referenced elsewhere drop out of the map on their own.
    private WeakHashMap<ThrottlerInstance, ThrottlerInstance> cache = new WeakHashMap<ThrottlerInstance, ThrottlerInstance>();

    /**
     * The duration of each time cycle.
     */
    private final long cycleDuration;

    /**
     * The length of time that the callers action is allowed to run within a cycle. Must be greater than 0 and at most cycleDuration.
     */
    private long runDuration;

    /**
     * Creates a throttler that initially runs for the whole cycle, without delay.
     */
    public Throttler(long cycleDuration) {
        // cycleDuration must be assigned first because setRunDuration checks against it. Starting
        // with run equal to cycle means instances never sleep.
        this.cycleDuration = cycleDuration;
        setRunDuration(cycleDuration);
    }

    /**
     * Updates the given duration and applies the change to all of the instances reporting to this throttler.
     * 
     * @param runDuration
     *            Must be less than or equal to the cycleDuration already assigned to this throttler.
     */
    public final synchronized void setRunDuration(long runDuration) {
        // This is checked only when assertions are enabled.
        assert runDuration > 0 && runDuration <= cycleDuration;
        this.runDuration = runDuration;
        // Every live instance takes the new duration and restarts its run window from now.
        Iterator<ThrottlerInstance> itr = cache.keySet().iterator();
        while (itr.hasNext()) {
            ThrottlerInstance instance = itr.next();
            instance.setRunDuration(runDuration);
        }
    }

    /**
     * Factory for ThrottlerInstances
     * 
     * @return A new throttler instance with the same timing as this throttler.
     */
    public final synchronized ThrottlerInstance getInstance() {
        // The new instance copies the current timing. It is registered so that later
        // setRunDuration calls reach it.
        ThrottlerInstance instance = new ThrottlerInstance(cycleDuration, runDuration);
        cache.put(instance, null);
        return instance;
    }

    /**
     * Throttler implementation that sleeps away the remainder of each cycle once the run duration has elapsed.
     * 
     * 
     */
    public final class ThrottlerInstance implements Control {
        private final long cycleDuration;
        private long runDuration;
        private boolean noDelay;
        private long nextDelayTimestamp;

        /**
         * Internally you must provide the cycleDuration and runDuration.
         */
        public ThrottlerInstance(long cycleDuration, long runDuration) {
            this.cycleDuration = cycleDuration;
            setRunDuration(runDuration);
        }

        public long getCycleDuration() {
            return cycleDuration;
        }

        public long getRunDuration() {
            return runDuration;
        }

        public boolean isNoDelay() {
            return noDelay;
        }

        public long getNextDelayTimestamp() {
            return nextDelayTimestamp;
        }

        private final void setRunDuration(long runDuration) {
            this.runDuration = runDuration;
            nextDelayTimestamp = System.currentTimeMillis() + runDuration;
            // Equal durations, e.g. 1000 and 1000, leave no idle time, so throttle() returns at
            // once.
            noDelay = (runDuration == cycleDuration);

            if (log.isLoggable(Level.FINER))
                log.finer("THROTTLER:: setRunDuration(): " + this);
        }

        /**
         * throttle() waits for the next cycle to start once the run duration of the current cycle has passed.
         */
        public final void throttle() {
            if (noDelay) {
                if (log.isLoggable(Level.FINEST))
                    log.finest("THROTTLER:: throttle(): no delay. " + this);
                return;
            }

            // With cycle 1000 ms and run 250 ms: once 250 ms have passed, the call sleeps 750 ms.
            // The next stamp is set to now + 1000, so 250 ms of work follow before the next sleep.
            long now = System.currentTimeMillis();
            if (now >= nextDelayTimestamp) {
                // advance the next delay stamp
                nextDelayTimestamp = now + cycleDuration;

                try {
                    // sleep for however long is necessary to continue appropriate throttling.
                    long sleepDuration = cycleDuration - runDuration;
                    if (log.isLoggable(Level.FINER))
                        log.finer("THROTTLER:: throttle(): sleeping. sleepDuration=" + sleepDuration + ", " + this);

                    Thread.sleep(sleepDuration);
                } catch (InterruptedException ex) {
                    Thread.interrupted();
                }
            }
        }

        /**
         * This is the Control hook. It delegates to throttle() and does not itself throw
         * ControlException.
         */
        public void check() throws ControlException {
            throttle();
        }

        @Override
        public String toString() {
            StringBuilder b = new StringBuilder();
            b.append(LangUtils.getClassShortName(getClass())).append("@").append(hashCode()).append("[ ");
            b.append("cycleDuration = ").append(cycleDuration);
            b.append(", runDuration = ").append(runDuration);
            b.append(", noDelay = ").append(noDelay);
            b.append(", nextDelayTimestamp = ").append(nextDelayTimestamp);
            b.append("]");

            return b.toString();
        }
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append(LangUtils.getClassShortName(getClass())).append("@").append(hashCode()).append("[ ");
        b.append("cycleDuration = ").append(cycleDuration);
        b.append(", runDuration = ").append(runDuration);
        // WeakHashMap is not thread-safe, so the cache is read under the same lock as
        // setRunDuration and getInstance.
        synchronized (this) {
            b.append(", cache.size() = ").append(cache.size());
            if (log.isLoggable(Level.FINER)) {
                b.append(", cache = ").append(cache);
            }
        }
        b.append("]");

        return b.toString();
    }
}
