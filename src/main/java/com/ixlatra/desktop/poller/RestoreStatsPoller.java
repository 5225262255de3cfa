/*
 * Periodically asks the server for restore statistics for each job the queue reports as restoring,
 * at the period returned by getDelay. Before each request, a PollerThrottler keyed by job id is
 * asked whether that job may be polled. The key is added when a request is sent and removed in
 * receive. performCheck returns true on every path.
 */
package com.ixlatra.desktop.poller;

import com.ixlatra.desktop.Services;
import com.ixlatra.desktop.model.RestoreJobModel;
import com.ixlatra.desktop.model.RestoreJobQueueModel;
import com.ixlatra.desktop.utils.DesktopProperties;
import com.renrilin.watcher.ISystemCheck;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RestoreStatsPoller implements ISystemCheck {
    private static final Logger log = Logger.getLogger(RestoreStatsPoller.class.getName());

    private final long delay;
    private final RestoreJobQueueModel restoreQueue;
    private final Services services;
    private final PollerThrottler throttler = new PollerThrottler("RestoreStats");

    public RestoreStatsPoller(Services services, RestoreJobQueueModel restoreQueue,
            DesktopProperties props) {
        this.restoreQueue = restoreQueue;
        this.services = services;

        delay = props.getPollerPeriod(BackupStatsPoller.class.getSimpleName());
    }

    @Override
    public long getDelay() {
        return delay;
    }

    @Override
    public boolean performCheck() {
        // Get Activity for All Restoring Users
        if (services != null && (restoreQueue.isRestoring(true))) {
            // for each job - send the request to the server to get back restore stats for the job
            final List<RestoreJobModel> jobs = restoreQueue.list();
            // Only jobs that themselves report restoring are polled, even after the queue-level
            // check has passed.
            for (RestoreJobModel job : jobs) {
                if (job.isRestoring()) {
                    if (throttler.isAllowed("" + job.getId())) {
                        if (log.isLoggable(Level.FINER)) {
                            log.finer("POLL RestoreStats - " + job.getId());
                        }
                        throttler.add("" + job.getId());
                        // Statistics are requested by source and target ids, while the throttle
                        // key is the job id.
                        services.getRestoreStats(job.getSourceId(), job.getTargetId());
                    } else {
                        if (log.isLoggable(Level.FINER)) {
                            log.finer("DROP RestoreStats - " + job.getId());
                        }
                    }
                }
            }
        }
        return true;
    }

    /**
     * The restore id must match the job id used as the throttle key when the request was sent, or
     * the key stays recorded.
     */
    public void receive(long restoreId) {
        throttler.remove("" + restoreId);
    }
}
