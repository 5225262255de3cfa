/*
 * Presents one restore job to the UI by combining the stored RestoreJob with live RestoreStats.
 * While the stats say a restore is running, file, byte and problem counts come from the stats;
 * otherwise they come from the job. setJob and setStats replace their part and notify observers,
 * while the source and target computer models are fixed at construction. Equality, hashing,
 * ordering and text all delegate to the job, so two models holding equal jobs are interchangeable
 * in collections.
 */
package com.ixlatra.desktop.model;

import com.ixlatra.desktop.utils.FileUtils;
import com.renrilin.backup.restore.RestoreJob;
import com.renrilin.backup.restore.RestoreStats;
import com.renrilin.io.path.Path;
import com.renrilin.utils.MathUtils;

import java.util.Collection;

public class RestoreJobModel extends Model implements Comparable<RestoreJobModel> {

    private final ComputerModel source;
    private final ComputerModel target;
    /**
     * Replaced by setJob when the queue is refreshed; the asserts require it to be non-null.
     */
    private RestoreJob job;
    /**
     * Null until the first progress update arrives through setStats.
     */
    private RestoreStats stats;

    public RestoreJobModel(RestoreJob job, ComputerModel source, ComputerModel target) {
        super();
        assert (target != null);
        assert (source != null);
        assert (job != null);
        this.target = target;
        this.source = source;
        this.job = job;
    }

    public long getId() {
        return job.getRestoreId();
    }

    public void setJob(RestoreJob job) {
        assert (job != null);
        this.job = job;
        notifyUpdate();
    }

    public long getTargetId() {
        return job.getTargetId();
    }

    public long getSourceId() {
        return job.getSourceId();
    }

    public ComputerModel getTarget() {
        return target;
    }

    public ComputerModel getSource() {
        return source;
    }

    public String getRestorePath() {
        return job.getRestorePath();
    }

    public boolean isOverwrite() {
        return job.isOverwrite();
    }

    public boolean isLocalRestore() {
        return job.isLocalRestore();
    }

    public boolean isValidate() {
        return job.isValidate();
    }

    public int getNumFilesToRestore() {
        return job.getNumFilesToRestore();
    }

    public long getNumBytesToRestore() {
        return job.getNumBytesToRestore();
    }

    public int getNumFilesRestored() {
        // Stats win only while restoring; once a restore stops, the job's stored count is used
        // even if stats are still held.
        return (stats != null && isRestoring()) ? stats.getNumFilesRestored() : job.getNumFilesRestored();
    }

    public long getNumBytesRestored() {
        return (stats != null && isRestoring()) ? stats.getNumBytesRestored() : job.getNumBytesRestored();
    }

    public boolean isCompleted() {
        // Completed if either source says so, so the stats can report completion before the job is
        // refreshed.
        return (job != null && job.isCompleted()) || (stats != null && stats.isCompleted());
    }

    public Long getCompletedTimeInMillis() {
        Long completedTime = job.getCompletedTimeInMillis();
        // The job's stored time takes priority, and the stats time fills in when the job has none
        // yet.
        if (completedTime == null && stats != null) {
            completedTime = stats.getCompletedTimeInMillis();
        }
        return completedTime;
    }

    public boolean isIncludeDeleted() {
        return job.isIncludeDeleted();
    }

    public RestoreStats getStats() {
        return stats;
    }

    public void setStats(RestoreStats stats) {
        this.stats = stats;
        notifyUpdate();
    }

    public double getCompletionRatio() {
        // A completed job reports 1.0 regardless of its byte counts.
        if (isCompleted()) {
            return 1.0;
        }

        double ratio = MathUtils.getRatio(getNumBytesRestored(), getNumBytesToRestore());

        // clip between 0 and 1
        ratio = Math.max(ratio, 0.0);
        // Example: 250 of 1000 bytes restored gives 0.25; any ratio below 0 or above 1 is pinned
        // to the nearer bound.
        ratio = Math.min(ratio, 1.0);

        return ratio;
    }

    public boolean isSelectedForRestore() {
        return stats != null ? stats.isSelectedForRestore() : false;
    }

    public boolean isCanceled() {
        return job != null ? job.isCanceled() : false;
    }

    public boolean isRestoring() {
        return stats != null ? stats.isRestoring() : false;
    }

    public boolean isStopped() {
        return stats != null ? stats.isStopped() : false;
    }

    public int getProblemCount() {
        int problems = 0;
        if (isRestoring()) {
            // Stats are read only when isRestoring is true, which also guarantees stats is
            // non-null.
            problems = stats.getProblemCount();
        } else {
            problems = job.getProblemCount();
        }
        return problems;
    }

    @Override
    public int compareTo(RestoreJobModel o) {
        // Ordering follows RestoreJob.compareTo, in line with equals and hashCode below, which
        // also use the job.
        return job.compareTo(o.job);
    }

    @Override
    public int hashCode() {
        return job.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof RestoreJobModel)) {
            return false;
        }
        return job.equals(((RestoreJobModel) obj).job);
    }

    @Override
    public String toString() {
        return job.toString();
    }

    public String getFileListString() {
        Collection<Path> paths = job.getAllTopLevelPaths();
        StringBuilder buf = new StringBuilder();
        boolean first = true;
        for (Path path : paths) {
            // The separator goes before every name except the first: paths a and b give "a, b",
            // each abbreviated, and no paths give an empty string.
            if (!first) {
                first = false;
                buf.append(", ");
            }
            first = false;
            String name = FileUtils.getAbbreviatedPath(path.getName());
            buf.append(name);
        }

        return buf.toString();
    }
}
