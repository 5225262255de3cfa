/*
 * Holds the restore jobs keyed by restore id, in the order last given to setJobs. setJobs rebuilds
 * the map, keeping existing job models so their observers survive, and then notifies.
 * setRestoreStats routes a progress update to the matching job model only. The constructor records
 * the instance that getInstance returns, so the most recently created queue is the shared one.
 */
package com.ixlatra.desktop.model;

import com.renrilin.backup.restore.RestoreJob;
import com.renrilin.backup.restore.RestoreStats;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.logging.Logger;

public class RestoreJobQueueModel extends Model {

    private static final Logger log = Logger.getLogger(RestoreJobQueueModel.class.getName());
    /**
     * Insertion-ordered, so list() returns jobs in the order of the last setJobs call; readers and
     * writers lock on this map.
     */
    private final LinkedHashMap<Long, RestoreJobModel> items = new LinkedHashMap<Long, RestoreJobModel>();
    private static RestoreJobQueueModel self;

    public static RestoreJobQueueModel getInstance() {
        assert (self != null) : "Unable to get RestoreJobQueueModel, instance not created yet.";
        return self;
    }

    public RestoreJobQueueModel() {
        super();
        self = this;
    }

    public void setJobs(List<RestoreJob> jobs, ComputerListModel computers) {
        /*
         * Existing job models are reused and only given the new job, so their observers are kept.
         */
        synchronized (items) {
            final LinkedHashMap<Long, RestoreJobModel> oldJobs = new LinkedHashMap<Long, RestoreJobModel>();
            oldJobs.putAll(items);
            // The map is cleared and refilled, so jobs absent from the new list are dropped along
            // with their models.
            items.clear();
            for (RestoreJob job : jobs) {
                ComputerModel source = computers.getComputer(job.getSourceId());
                ComputerModel target = computers.getComputer(job.getTargetId());
                // if the source or target computer doesn't exist, skip the job
                if (target == null || source == null) {
                    continue;
                }
                // A reused model gets setJob, which notifies that model's observers while the map
                // lock is still held.
                RestoreJobModel jobModel = oldJobs.get(job.getRestoreId());
                if (jobModel != null) {
                    jobModel.setJob(job);
                } else {
                    jobModel = new RestoreJobModel(job, source, target);
                }
                // A later job with the same restore id replaces the earlier entry but keeps its
                // original position in the order.
                items.put(job.getRestoreId(), jobModel);
            }
        }
        log();
        notifyUpdate();
    }

    public List<RestoreJobModel> list() {
        final List<RestoreJobModel> list;
        synchronized (items) {
            // Returns a copy so callers can iterate without holding the lock.
            list = new ArrayList<RestoreJobModel>(items.values());
        }
        return list;
    }

    public boolean isEmpty() {
        final boolean empty;
        synchronized (items) {
            empty = (items.isEmpty());
        }
        return empty;
    }

    public boolean isRestoring(boolean includeLocal) {
        synchronized (items) {
            for (RestoreJobModel ri : items.values()) {
                // With includeLocal false, local restores are skipped, so only non-local running
                // jobs count.
                if (!includeLocal && ri.isLocalRestore()) {
                    continue;
                }
                if (ri.isRestoring()) {
                    return true;
                }
            }
            return false;
        }
    }

    public void setRestoreStats(RestoreStats restoreStats) {
        synchronized (items) {
            RestoreJobModel model = items.get(restoreStats.getRestoreId());
            // Stats for an id not in the queue are ignored; only the job model's observers hear of
            // an update, not the queue's.
            if (model != null) {
                model.setStats(restoreStats);
            }
        }
    }

    public void log() {
        String cls = getClass().getSimpleName();
        log.config(cls + ".items=" + items.size());
        for (RestoreJobModel job : items.values()) {
            log.config("  " + job);
        }
    }
}
