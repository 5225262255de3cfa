/*
 * Polls backup stats on a period read from the desktop properties. It does nothing until go is
 * called, and nothing while the service is missing or not connected. Each check asks for the stats
 * of every sending target and every receiving source listed by the stats collection, but a
 * separate PollerThrottler per side skips any id whose last request is still unanswered.
 * receiveTarget and receiveSource must be called when an answer arrives to clear the id; otherwise
 * the id is asked for again only after the throttler's timeout.
 */
package com.ixlatra.desktop.poller;

import com.ixlatra.desktop.Services;
import com.ixlatra.desktop.model.BackupStatsCollection;
import com.ixlatra.desktop.utils.DesktopProperties;
import com.renrilin.watcher.ISystemCheck;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * While going, asks the service for the backup stats of every target being backed up to and
 * every source being received from, one request per computer at a time.
 */
public class BackupStatsPoller implements ISystemCheck {
    private static final Logger log = Logger.getLogger(BackupStatsPoller.class.getName());

    private final Services services;
    private final BackupStatsCollection backupStats;
    private final long delay;
    private final PollerThrottler targets = new PollerThrottler("BackupStats.target");
    private final PollerThrottler sources = new PollerThrottler("BackupStats.source");
    private volatile boolean going = false;

    public BackupStatsPoller(final Services services, final BackupStatsCollection backupStats, final DesktopProperties props) {
        this.services = services;
        this.backupStats = backupStats;
        this.delay = props.getPollerPeriod(BackupStatsPoller.class.getSimpleName());
    }

    public void go() {
        going = true;
    }

    @Override
    public long getDelay() {
        return delay;
    }

    @Override
    public boolean performCheck() {
        if (!going || services == null || !services.isConnected()) {
            return true;
        }
        for (final Long targetId : backupStats.getSendingTargets()) {
            // Ids are keyed as decimal strings, so receiveTarget must be given the same id for the
            // key to match; the two throttlers keep equal target and source ids apart.
            if (targets.isAllowed("" + targetId)) {
                if (log.isLoggable(Level.FINER)) {
                    log.finer("POLL BackupStats target - " + targetId);
                }
                // Marked pending before the request is sent, so an answer that comes back at once
                // and clears the key is not followed by a late add that would block the id until
                // the timeout.
                targets.add("" + targetId);
                services.getBackupStats(targetId);
            }
        }
        for (final Long sourceId : backupStats.getReceivingSources()) {
            if (sources.isAllowed("" + sourceId)) {
                if (log.isLoggable(Level.FINER)) {
                    log.finer("POLL BackupStats source - " + sourceId);
                }
                sources.add("" + sourceId);
                services.getSourceBackupStats(sourceId);
            }
        }
        return true;
    }

    public void receiveTarget(final long targetId) {
        targets.remove("" + targetId);
    }

    public void receiveSource(final long sourceId) {
        sources.remove("" + sourceId);
    }
}
