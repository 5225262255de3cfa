/*
 * Records, per string key and under the instance lock, when a request was last sent. A poller asks
 * isAllowed, calls add as it sends, and calls remove when the answer comes; until then the key
 * stays blocked for 30000 ms after add. Example: added at t=0, isAllowed is false at t=29999 and
 * true at t=30000.
 */
package com.ixlatra.desktop.poller;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Keeps a poller from asking again for something whose answer has not come back yet. A key is
 * added when its request is sent and removed when the answer arrives; a key whose answer has not
 * come within the timeout is allowed again, so a lost answer does not stop the polling.
 */
public class PollerThrottler {
    private static final Logger log = Logger.getLogger(PollerThrottler.class.getName());

    private static final long TIMEOUT = 30000;

    private final String name;
    private final Map<String, Long> pending = new HashMap<String, Long>();

    public PollerThrottler(final String name) {
        this.name = name;
    }

    public synchronized boolean isAllowed(final String key) {
        final Long sent = pending.get(key);
        if (sent == null) {
            return true;
        }
        // Allowing again does not reset the stored time; only the next add does, so the poller
        // must call add after every allowed request.
        if (System.currentTimeMillis() - sent >= TIMEOUT) {
            log.fine(name + " - no answer for " + key + " in " + TIMEOUT + "ms, asking again");
            return true;
        }
        return false;
    }

    public synchronized void add(final String key) {
        pending.put(key, System.currentTimeMillis());
    }

    public synchronized void remove(final String key) {
        pending.remove(key);
    }
}
