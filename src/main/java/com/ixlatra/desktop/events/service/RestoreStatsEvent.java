/*
 * Immutable event wrapping one RestoreStats object together with the sender as event source; the
 * stats are stored as given in the constructor and returned unchanged.
 */
package com.ixlatra.desktop.events.service;

import com.renrilin.backup.restore.RestoreStats;
import com.renrilin.event.Event;

/**
 * Restore stats the service sent.
 */
public class RestoreStatsEvent extends Event {
    private static final long serialVersionUID = 1822397620468731125L;

    private final RestoreStats restoreStats;

    public RestoreStatsEvent(final Object source, final RestoreStats restoreStats) {
        super(source);
        this.restoreStats = restoreStats;
    }

    public RestoreStats getRestoreStats() {
        return restoreStats;
    }
}
