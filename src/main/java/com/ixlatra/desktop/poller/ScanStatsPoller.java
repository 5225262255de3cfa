/*
 * Asks the service for scan stats on a configured period, only between go and stop and only while
 * connected. A single throttler key allows at most one pending request: received clears it, and
 * without it the next request waits for the throttler's timeout. stop does not clear a pending
 * key, so after a later go the next request can still be held back until received is called or the
 * timeout passes.
 */
package com.ixlatra.desktop.poller;

import com.ixlatra.desktop.Services;
import com.ixlatra.desktop.utils.DesktopProperties;
import com.renrilin.watcher.ISystemCheck;

import java.util.logging.Logger;

/**
 * While a scan runs (between go and stop), asks the service for the scan stats, one request at a
 * time.
 */
public class ScanStatsPoller implements ISystemCheck {
    private static final Logger log = Logger.getLogger(ScanStatsPoller.class.getName());

    private static final String KEY = "scan";

    private final Services services;
    private final long delay;
    private final PollerThrottler throttler = new PollerThrottler("ScanStats");
    private volatile boolean going = false;

    public ScanStatsPoller(final Services services, final DesktopProperties props) {
        this.services = services;
        this.delay = props.getPollerPeriod(ScanStatsPoller.class.getSimpleName());
    }

    public void go() {
        going = true;
    }

    public void stop() {
        going = false;
    }

    /**
     * The answer to the last request came.
     */
    public void received() {
        throttler.remove(KEY);
    }

    @Override
    public long getDelay() {
        return delay;
    }

    @Override
    public boolean performCheck() {
        if (going && services != null && services.isConnected() && throttler.isAllowed(KEY)) {
            log.finer("POLL ScanStats");
            throttler.add(KEY);
            services.getScanStats();
        }
        return true;
    }
}
