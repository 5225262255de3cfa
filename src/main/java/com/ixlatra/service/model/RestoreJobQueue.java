/*
 * Holds restore jobs in an ArrayList guarded by the instance lock, so every method sees one
 * consistent list, including the lookup that remove relies on. Lookups and removal go by restore
 * id and scan in insertion order. getJobs hands out a copy, so callers can iterate it without
 * holding the lock.
 */
package com.ixlatra.service.model;

import com.renrilin.backup.restore.RestoreJob;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

/**
 * The restore jobs the user has asked for, kept with the service model so they survive a restart. Jobs are kept in
 * the order they were added.
 */
public class RestoreJobQueue implements Serializable {
    private static final long serialVersionUID = -4472133915204858218L;
    private static final Logger log = Logger.getLogger(RestoreJobQueue.class.getName());

    /**
     * Duplicates are not rejected: if two jobs share an id, get and remove only ever reach the
     * first one in insertion order.
     */
    private final List<RestoreJob> jobs = new ArrayList<RestoreJob>();

    public synchronized void add(RestoreJob job) {
        jobs.add(job);
    }

    public synchronized RestoreJob get(long restoreId) {
        for (RestoreJob job : jobs) {
            if (job.getRestoreId() == restoreId) {
                return job;
            }
        }
        return null;
    }

    /**
     * @return the removed job, null if none had that id
     */
    public synchronized RestoreJob remove(long restoreId) {
        // Calling the synchronized get from here re-enters the same monitor, which Java allows, so
        // lookup and removal happen under one lock.
        final RestoreJob job = get(restoreId);
        if (job != null) {
            jobs.remove(job);
        }
        return job;
    }

    /**
     * @return a copy of the queued jobs
     */
    public synchronized List<RestoreJob> getJobs() {
        // Callers may change the returned list without touching the queue, but the jobs in it are
        // the same objects.
        return new ArrayList<RestoreJob>(jobs);
    }

    public synchronized void clear() {
        jobs.clear();
    }

    public synchronized void log() {
        log.config("RestoreJobQueue.size=" + jobs.size());
        for (RestoreJob job : jobs) {
            log.config("RestoreJobQueue.job=" + job);
        }
    }
}
