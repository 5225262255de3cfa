/*
 * Times named steps with a shared static map from name to start time. begin records the clock, and
 * end removes the entry and logs the elapsed milliseconds.
 */
package com.ixlatra.desktop;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Measures how long named start-up steps take: begin starts a timer, end logs the time since.
 */
public class AppTimer {
    private static final Logger log = Logger.getLogger(AppTimer.class.getName());

    /**
     * Shared by all callers, and every access locks the map itself, so begin and end may run on
     * different threads.
     */
    private static final Map<String, Long> starts = new HashMap<String, Long>();

    private AppTimer() {
    }

    /**
     * Starts (or restarts) the timer of the name.
     */
    public static void begin(final String name) {
        synchronized (starts) {
            starts.put(name, System.currentTimeMillis());
        }
    }

    /**
     * Logs the milliseconds since begin(name) and drops the timer; an unknown name is ignored.
     */
    public static void end(final String name) {
        final Long start;
        synchronized (starts) {
            start = starts.remove(name);
        }
        if (start != null) {
            // Logged outside the lock, so a slow logger does not hold up other timers.
            log.info("TIMER " + name + " took " + (System.currentTimeMillis() - start) + "ms");
        }
    }
}
