package com.renrilin.throttle;

import com.renrilin.io.ControlException;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Time;
import com.google.common.base.Preconditions;

import java.util.Collections;
import java.util.Date;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.BooleanSupplier;

/**
 * Classes tailored for limiting CPU usage.
 */
public class ThrottlerManager implements IThrottlerManager {
    private static final Logger log = LoggerFactory.getLogger(ThrottlerManager.class);

    // Length of one cycle in milliseconds.
    private final long cycleDuration;

    // A period of time within the cycle in which we run back to back.
    private long runDuration;

    // Instances handed out by this manager, held weakly so they can be garbage collected.
    private Set<ThrottlerInstance> cache = Collections.newSetFromMap(new WeakHashMap<ThrottlerInstance, Boolean>());
    
    // Dummy throttler that doesn't throttle.
    public static final IThrottlerInstance NO_THROTTLE = new ThrottlerManager(1000).new ThrottlerInstance(1000, 1000);

    /**
     * @param cycleDur
     *            Length of one cycle in milliseconds.
     */
    public ThrottlerManager(long cycleDur) {
        // The manager accepts only cycles of at least one second; NO_THROTTLE is built at exactly
        // this minimum.
        Preconditions.checkArgument(cycleDur >= 1000);
        this.cycleDuration = cycleDur;
        // A new manager starts at full run time, so its instances never sleep until setPriority
        // lowers the run time.
        setRunDuration(cycleDur);
    }

    private synchronized void setRunDuration(long d) {
        // Run time must lie in (0, cycleDuration], which keeps the sleep of cycleDuration -
        // runDuration non-negative.
        Preconditions.checkArgument(d > 0 && d <= cycleDuration);
        this.runDuration = d;
        // Live instances are pushed the new value; collected ones have already dropped out of the
        // weak set.
        for (ThrottlerInstance instance : cache) {
            instance.setRunDuration(d);
        }
    }

    @Override
    public final synchronized void setPriority(int percent) {
        percent = LangUtils.boundValue(percent, 1, 100);
        // Example: cycle 1000 ms at 80% gives 800 ms of run and 200 ms of sleep per cycle. A 1%
        // floor on a cycle of at least 1000 ms keeps this at 10 ms or more, so the check in
        // setRunDuration passes.
        long duration = (long) (cycleDuration * ((double) percent / 100.0));
        setRunDuration(duration);
    }

    @Override
    public synchronized ThrottlerInstance getInstance() {
        // The instance starts from the current run time and is registered so later setPriority
        // calls reach it.
        ThrottlerInstance instance = new ThrottlerInstance(cycleDuration, runDuration);
        cache.add(instance);
        return instance;
    }

    /**
     * Get a new instance of the ThrottlerInstance with a {@link BooleanSupplier} to dynamically turn on/off throttling.
     * 
     * @param shouldThrottleSupplier
     *            The function that returns true if throttling should be enabled and false if it should not.
     * @return the new throttler instance
     */
    @Override
    public synchronized IThrottlerInstance getInstance(BooleanSupplier shouldThrottleSupplier) {
        ThrottlerInstance instance = new ThrottlerInstance(cycleDuration, runDuration, shouldThrottleSupplier);
        cache.add(instance);
        return instance;
    }

    /**
     * Think of it as a stop watch. Call throttle() every loop iteration.
     */
    public class ThrottlerInstance implements IThrottlerInstance {
        private final long cycleDuration;
        private volatile long runDuration;
        private volatile boolean noDelay;
        private volatile long nextDelayTimestamp;
        
        private final BooleanSupplier shouldThrottleSupplier;

        /**
         * Create a new Throttler that will always throttle (if necessary based on the run and cycle duration).
         * 
         * @param cycleDur
         *            Length of one cycle in milliseconds.
         * @param runDur
         *            A period of time within the cycle in which we run back to back.
         */
        public ThrottlerInstance(long cycleDur, long runDur) {
            // Default to always true, so we always should throttle.
            this(cycleDur, runDur, () -> true);
        }

        /**
         * Create a new throttler with a {@link BooleanSupplier} to dynamically turn on/off throttling.
         * 
         * @param cycleDur
         *            Length of one cycle in milliseconds.
         * @param runDur
         *            A period of time within the cycle in which we run back to back.
         * @param shouldThrottleSupplier
         *            The function that returns true if throttling should be enabled and false if it should not.
         */
        public ThrottlerInstance(long cycleDur, long runDur, BooleanSupplier shouldThrottleSupplier) {
            this.cycleDuration = cycleDur;
            this.shouldThrottleSupplier = shouldThrottleSupplier;
            setRunDuration(runDur);
        }

        long getCycleDuration() {
            return cycleDuration;
        }

        long getRunDuration() {
            return runDuration;
        }

        boolean isNoDelay() {
            return noDelay;
        }

        long getNextDelayTimestamp() {
            return nextDelayTimestamp;
        }

        private final void setRunDuration(long duration) {
            runDuration = duration;
            // Resets the window, so the first sleep after a change comes runDuration ms later.
            nextDelayTimestamp = Time.getNowInMillis() + runDuration;
            // With a run time equal to the whole cycle (priority 100), throttle() never sleeps.
            noDelay = runDuration >= cycleDuration;
            log.trace("THROTTLER:: setRunDuration(): {}", this);
        }

        @Override
        public void throttle() {
            // If noDelay is set or shouldThrottleSupplier returns false, don't throttle! Just return without checking the
            // time.
            if (noDelay || !shouldThrottleSupplier.getAsBoolean()) {
                log.trace("THROTTLER:: no delay: {}", this);
                return;
            }

            final long now = Time.getNowInMillis();
            if (now < nextDelayTimestamp) {
                // It is not yet time to limit CPU usage; just return...
                return;
            }

            // The next pause is one full cycle away, covering this sleep plus the following run.
            // With 1000/800 the thread sleeps 200 ms, then runs about 800 ms.
            nextDelayTimestamp = now + cycleDuration;
            try {
                // Snooze... for as long as we are not allowed to use CPU. If
                // we have more than one Thread, each sleeping for part of cycle
                // then the OS scheduler will organize the time slices
                // appropriately.
                final long sleepDuration = cycleDuration - runDuration;
                log.trace("THROTTLER:: throttle(): sleeping. sleepDuration={}, {}", sleepDuration, this);
                Thread.sleep(sleepDuration);
            } catch (InterruptedException e) {
                // Clear the interrupt status and carry on.
                Thread.interrupted();
            }
        }

        @Override
        public void check() throws ControlException {
            throttle();
        }

        @Override
        public String getInfo() {
            return runDuration + "/" + cycleDuration;
        }

        @Override
        public String toString() {
            StringBuilder b = new StringBuilder();
            b.append(getClass().getSimpleName()).append("@").append(hashCode()).append("[ ");
            b.append("cycleDuration = ").append(cycleDuration);
            b.append(", runDuration = ").append(runDuration);
            b.append(", noDelay = ").append(noDelay);
            b.append(", nextDelayTimestamp = ").append(nextDelayTimestamp);
            // Calls the supplier, so building this string (for example in trace logging) runs it.
            b.append(", throttleEnabled = ").append(shouldThrottleSupplier.getAsBoolean());
            b.append("]");
            return b.toString();
        }

		@Override
		public int getPriority() {
			// Integer division truncates, e.g. run 805 of cycle 1000 gives 80.
			int returnValue = (int) (100 * runDuration/cycleDuration);
			return (returnValue > 100 ? 100 : returnValue);
		}

    }

    @Override
    public String getInfo() {
        return runDuration + "/" + cycleDuration;
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append(getClass().getSimpleName()).append("@").append(hashCode()).append("[ ");
        b.append("cycleDuration = ").append(cycleDuration);
        b.append(", runDuration = ").append(runDuration);
        // The weak set is not thread-safe; it is read under the same monitor that guards its
        // updates.
        synchronized (this) {
            b.append(", cache.size() = ").append(cache.size());
            if (log.isTraceEnabled()) {
                b.append(", cache = ").append(cache);
            }
        }
        b.append("]");
        return b.toString();
    }

    /**
     * Expose main method so you can use your CPU.
     */
    public static void main(String[] args) {
        System.out.println("Starting CPU user " + new Date());
        IThrottlerManager tm = new ThrottlerManager(1000);
        tm.setPriority(80);
        IThrottlerInstance ti = tm.getInstance();
        long x = 0;
        for (long l = 0; l < Integer.MAX_VALUE; l++) {
            for (int i = 1; i < 10000; i++) { // waste some time...
                x = Long.MAX_VALUE / i;
            }
            ti.throttle(); // the bottle neck: depending on the throttler configuration this may sleep
        }
        System.out.println("Done! " + new Date());
    }
}
