/*
 * Holds the latest BackupStats snapshot for one GUID, on either the target side (stats for sending
 * to that computer) or the source side (stats for receiving from it), and calls notifyUpdate
 * whenever the snapshot is replaced. Every getter delegates to the snapshot and falls back to a
 * neutral value while none has been set: 0 for counts, rates and times, false for flags, null for
 * object results and a new Duration for durations. toString gives a one-line summary of ids and
 * key flags.
 */
package com.ixlatra.desktop.model;

import com.renrilin.backup.BackupNotReadyCode;
import com.renrilin.backup.manifest.BackupArchiveProperties;
import com.renrilin.backup.manifest.OutOfSpaceStats;
import com.renrilin.backup.manifest.maintenance.ArchiveMaintenanceStats;
import com.renrilin.backup.save.BackupStats;
import com.renrilin.backup.save.Duration;
import com.renrilin.backup.save.FileTodo;

import java.text.MessageFormat;

public class BackupStatsModel extends Model {

    /**
     * True when this model describes a source, whose stats must have getSourceId equal to guid;
     * false for a target, whose getTargetId must equal guid.
     */
    private final boolean source;
    private final long guid;
    private BackupStats stats;

    public BackupStatsModel(long guid, boolean source) {
        super();
        this.guid = guid;
        this.source = source;
    }

    public long getGuid() {
        return guid;
    }

    public boolean isTarget() {
        return !source;
    }

    public boolean isSource() {
        return source;
    }

    public BackupStats getStats() {
        return stats;
    }

    public void setStats(BackupStats stats) {
        // Null is accepted and makes the model empty again; the id check is an assert, so it only
        // runs with assertions enabled.
        this.stats = stats;
        if (stats != null) {
            if (!source) {
                assert stats.getTargetId() == guid;
            }
            else {
                assert stats.getSourceId() == guid;
            }
        }
        // Notify anyone who cares...
        notifyUpdate();
    }

    @Override
    public void notifyUpdate() {
        super.notifyUpdate();
    }

    // --- All the delegate methods for the stats ---
    public boolean isEmpty() {
        // Emptiness is just a null snapshot; every delegate below checks it first, so none of them
        // dereferences a missing snapshot.
        return stats == null;
    }

    public double getEstimatedTimeRemainingToSend(boolean includeTodo) {
        // includeTodo is passed straight to BackupStats.getEstimatedTimeRemaining; with no
        // snapshot the estimate is 0.
        return !isEmpty() ? stats.getEstimatedTimeRemaining(includeTodo) : 0;
    }

    public long getNumRemainingFilesToBackup() {
        return !isEmpty() ? stats.getNumRemainingFilesToBackup() : 0;
    }

    public long getNumRemainingSourceBytes() {
        return !isEmpty() ? stats.getNumRemainingSourceBytes() : 0;
    }

    public long getNumRemainingSourceBytesAdjustedWithTodo() {
        return !isEmpty() ? stats.getNumRemainingSourceBytesAdjustedWithTodo() : 0;
    }

    public double getSendRateInBytesPerSec() {
        return !isEmpty() ? stats.getSendRateInBytesPerSec() : 0;
    }

    public double getReceiveRateInBytesPerSec() {
        return !isEmpty() ? stats.getReceiveRateInBytesPerSec() : 0;
    }

    public double getCompletedRateInBytesPerSec() {
        // Maps to BackupStats.getSessionCompletedRateInBytesPerSec, whose name differs from this
        // getter.
        return !isEmpty() ? stats.getSessionCompletedRateInBytesPerSec() : 0;
    }

    public Duration getReadDuration() {
        // An empty model returns a fresh Duration on each call rather than null, so callers can
        // use the result without a null check.
        return !isEmpty() ? stats.getReadDuration() : new Duration();
    }

    public Duration getDeltaDuration() {
        return !isEmpty() ? stats.getDeltaDuration() : new Duration();
    }

    public Duration getCompressDuration() {
        return !isEmpty() ? stats.getCompressDuration() : new Duration();
    }

    public Duration getEncryptDuration() {
        return !isEmpty() ? stats.getEncryptDuration() : new Duration();
    }

    public boolean isPaused() {
        return !isEmpty() ? stats.isPaused() : false;
    }

    public boolean isSelectedForBackup() {
        return !isEmpty() ? stats.isSelectedForBackup() : false;
    }

    public FileTodo getSendingFileTodo() {
        // Unlike the numeric getters, the FileTodo, OutOfSpaceStats, maintenance, not-ready code
        // and sync progress getters return null when empty, so their callers must check.
        return !isEmpty() ? stats.getSendingFileTodo() : null;
    }

    public FileTodo getAnalyzingFileTodo() {
        return !isEmpty() ? stats.getAnalyzingFileTodo() : null;
    }

    public double getCompletionRatio() {
        return !isEmpty() ? stats.getCompletionRatio() : 0;
    }

    public long getNumScheduledFiles() {
        return !isEmpty() ? stats.getNumScheduledFiles() : 0;
    }

    public long getNumScheduledBytes() {
        return !isEmpty() ? stats.getNumScheduledBytes() : 0;
    }

    public long getNextScheduledTime() {
        return !isEmpty() ? stats.getNextScheduledTime() : 0;
    }

    public long getNextBackupTimestamp() {
        return !isEmpty() ? stats.getNextBackupTimestamp() : 0;
    }

    public long getLastBackupTimestamp() {
        return !isEmpty() ? stats.getLastBackupTimestamp() : 0;
    }

    public long getManifestSize() {
        return !isEmpty() ? stats.getManifestSize() : 0;
    }

    public boolean isOutOfSpace() {
        return !isEmpty() ? stats.isOutOfSpace() : false;
    }

    public OutOfSpaceStats getOutOfSpace() {
        return !isEmpty() ? stats.getOutOfSpace() : null;
    }

    public boolean isMaintaining() {
        // Needs both a snapshot and archive maintenance stats; either one missing reads as not
        // maintaining.
        if (!isEmpty()) {
            ArchiveMaintenanceStats s = stats.getArchiveMaintenanceStats();
            if (s != null) {
                return s.isRunning();
            }
        }
        return false;
    }

    public boolean isQueueued() {
        // Goes through getArchiveMaintenanceStats, which is null when empty, and is true only when
        // the archive reduce state is QUEUED; running maintenance is not required.
        ArchiveMaintenanceStats s = getArchiveMaintenanceStats();
        if (s != null) {
            return s.getReduceState() == BackupArchiveProperties.ReduceState.QUEUED;
        }
        return false;
    }

    public ArchiveMaintenanceStats getArchiveMaintenanceStats() {
        return !isEmpty() ? stats.getArchiveMaintenanceStats() : null;
    }

    public boolean isMaintainingCache() {
        if (!isEmpty()) {
            // Same rule as isMaintaining, applied to the cache maintenance stats.
            ArchiveMaintenanceStats s = stats.getCacheMaintenanceStats();
            if (s != null) {
                return s.isRunning();
            }
        }
        return false;
    }

    public ArchiveMaintenanceStats getCacheMaintenanceStats() {
        return !isEmpty() ? stats.getCacheMaintenanceStats() : null;
    }

    public BackupNotReadyCode getBackupNotReadyCode() {
        return !isEmpty() ? stats.getBackupNotReadyCode() : null;
    }

    public boolean isValidating() {
        return !isEmpty() ? stats.isValidating() : false;
    }

    public BackupStats.SyncProgressStats getSyncProgressStats() {
        return !isEmpty() ? stats.getSyncProgressStats() : null;
    }

    public boolean isBackupReady() {
        return !isEmpty() ? stats.isBackupReady() : false;
    }

    public long getRemoteManifestSize() {
        return !isEmpty() ? stats.getRemoteManifestSize() : 0;
    }

    public long getNumBytesScanned() {
        return !isEmpty() ? stats.getNumBytesScanned() : 0;
    }

    public int getNumFilesScanned() {
        return !isEmpty() ? stats.getNumFilesScanned() : 0;
    }

    public int getNumFilesBackedUp() {
        return !isEmpty() ? stats.getNumFilesBackedUp() : 0;
    }

    public boolean isScanning() {
        return !isEmpty() ? stats.isScanning() : false;
    }

    public boolean isBackingUp() {
        return !isEmpty() ? stats.isBackingUp() : false;
    }

    @Override
    public String toString() {
        final StringBuffer buffer = new StringBuffer();
        buffer.append(getClass().getSimpleName()).append("@").append(hashCode()).append("[ ");
        if (!isEmpty()) {
            // For a paused snapshot from source 5 to target 7 with 3 files left this yields
            // "BackupStatsModel@<hash>[ (5 --> 7), paused, numRemainingFilesToBackup=3 ]".
            // MessageFormat formats the ids as numbers, so large ids get locale grouping, e.g.
            // 1234567 becomes 1,234,567 in an English locale.
            buffer.append(MessageFormat.format("({0} --> {1})", stats.getSourceId(), stats.getTargetId()));
            if (isPaused()) {
                buffer.append(", paused");
            }
            if (isSelectedForBackup()) {
                buffer.append(", selectedForBackup");
            }
            if (isOutOfSpace()) {
                buffer.append(", outOfSpace");
            }
            if (getBackupNotReadyCode() != null) {
                buffer.append(", backupNotReadyCode=" + getBackupNotReadyCode());
            }
            // numRemainingFilesToBackup is appended for every non-empty model, even when it is 0.
            buffer.append(", numRemainingFilesToBackup=").append(getNumRemainingFilesToBackup());
        }
        else {
            // An empty model knows only its own guid, so the other end shows as "?": source 5
            // prints "(5 --> ?) , EMPTY" and target 7 prints "(? --> 7), EMPTY".
            if (source) {
                buffer.append(MessageFormat.format("({0} --> ?) , EMPTY", guid));
            }
            else {
                buffer.append(MessageFormat.format("(? --> {0}), EMPTY", guid));
            }
        }
        buffer.append(" ]");
        return buffer.toString();
    }
}
