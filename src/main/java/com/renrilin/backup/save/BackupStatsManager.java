package com.renrilin.backup.save;

import com.renrilin.backup.manifest.BackupClientProperties;
import com.renrilin.backup.manifest.ManifestManager;
import com.renrilin.utils.Counter;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Statistical counters for managing a backup run. This is just a wrapper around the manifest manager's stats to keep
 * focus on the statistics being managed. Beware: We are assuming that the manifest manager has the wrapped stats
 * object instantiated!
 * 
 */
public final class BackupStatsManager {
    /**
     * Messages from this class are logged under the BackupQueue logger name, so that logger's
     * level settings decide what is written here.
     */
    private static final Logger log = Logger.getLogger(BackupQueue.class.getName());

    private final ManifestManager mgr;
    private final BackupStats stats;

    /**
     * Feeds the session completed rate. It is cleared at the start of each run, so the rate never
     * carries over between runs.
     */
    private final Counter comCounter = new Counter(
        5000, 30);

    public BackupStatsManager(ManifestManager mgr) {
        this.mgr = mgr;
        // Captured once at construction; every method dereferences it, so the manager must already
        // hold a stats object.
        this.stats = mgr.getStats();
        comCounter.setNumToThrowAway(1);
    }

    // ......... BACKUP ...................................................

    final BackupStats getStats() {
        return stats;
    }

    final void resetFileTodoStats() {
        stats.resetFileTodoStats();
    }

    /**
     * Set number of todos and starting bytes to backup
     */
    final void setFileTodoSetInfo(FileTodoSet fileTodoSet) {
        stats.adjustNumRemainingFilesToBackup(fileTodoSet.getNumTodos());
        stats.adjustNumRemainingSourceBytes(fileTodoSet.getNumSourceBytes());
    }

    /**
     * Adds one more file todo index to the remaining files and bytes to send.
     */
    final void addFileTodoIndex(FileTodoIndex fileTodoIndex) {
        stats.adjustNumRemainingFilesToBackup(1);
        long numSourceBytes = fileTodoIndex.getSourceLength();
        stats.adjustNumRemainingSourceBytes(numSourceBytes);
    }

    /**
     * Mirror of addFileTodoIndex. The source length must be unchanged since the index was added,
     * or the remaining byte total drifts.
     */
    final void removeFileTodoIndex(FileTodoIndex fileTodoIndex) {
        stats.adjustNumRemainingFilesToBackup(-1);
        long numSourceBytes = fileTodoIndex.getSourceLength();
        stats.adjustNumRemainingSourceBytes(-numSourceBytes);
    }

    final void removeInProgressFileTodo(FileTodo todo) {
        removeFileTodoIndex(todo.getFileTodoIndex());
        // subtract the amount already sent from the session completed stat since this todo is potentially being changed to base
        long bytesCompleted = todo.getNumSourceBytesCompleted();
        // Once sending is done, only the gap between the file length and the bytes already counted
        // is applied, so the session total ends at the file length. For example, length 1000 with
        // 800 completed adds 200; with 1200 completed it subtracts 200.
        if (todo.isDoneSending()) {
            long bytesTodo = todo.getFileTodoIndex().getSourceLength();
            if (bytesTodo != bytesCompleted) {
                adjustSessionSourceBytesCompleted(bytesTodo - bytesCompleted);
            }
        } else {
            adjustSessionSourceBytesCompleted(-bytesCompleted);
        }
        if (finest()) {
            log.finest("removeInProgressFileTodo: STATS=" + stats);
        }
    }

    // #### BACKUP EVENTS ##################################################

    /**
     * An existing block was reused; its source bytes count as both completed and analyzed.
     *
     * @param fileTodo
     * @param numSourceBytes
     */
    final void addExistingBlock(FileTodo fileTodo, long numSourceBytes) {
        // Reused blocks are not sent, but they still count as completed and analyzed so progress
        // reaches the file length.
        adjustSessionSourceBytesCompleted(numSourceBytes);
        fileTodo.incrementNumSourceBytesCompleted(numSourceBytes);
        fileTodo.incrementNumSourceBytesAnalyzed(numSourceBytes);
    }

    /**
     * Backup data has been analyzed for the given todo.
     *
     * @param fileTodo
     * @param numSourceBytes
     */
    synchronized void addBackupData(FileTodo fileTodo, int numSourceBytes) {
        fileTodo.incrementNumSourceBytesAnalyzed(numSourceBytes);
    }

    /**
     * A complete block has been sent.
     *
     * @param fileTodo
     * @param numActualBytes
     * @param numSourceBytes
     */
    final void sendBackupData(FileTodo fileTodo, int numActualBytes, int numSourceBytes) {
        fileTodo.incrementNumSourceBytesCompleted(numSourceBytes);
        adjustSessionSourceBytesCompleted(numSourceBytes);
        // Actual bytes sent also grow the remote manifest size, which is then mirrored into the
        // client properties below.
        stats.incrementSessionActualBytesSent(numActualBytes);
        stats.incrementRemoteManifestSize(numActualBytes);
        // Exceptions are logged and swallowed here, so the stats above remain updated even if the
        // properties cannot be written.
        try {
            BackupClientProperties props = (BackupClientProperties) mgr.getPropertiesWithoutInitializing();
            if (props != null) {
                props.setRemoteManifestSize(stats.getRemoteManifestSize());
                props.storePeriodically();
            }
        } catch (Exception e) {
            // don't re-throw
            log.warning("Exception setting remote manifest size! " + e);
        }
    }

    /**
     * Only positive amounts feed the rate counter. Corrections that subtract bytes lower the
     * session total but leave the rate untouched.
     */
    private final void adjustSessionSourceBytesCompleted(long numBytes) {
        stats.adjustSessionSourceBytesCompleted(numBytes);
        if (numBytes > 0) {
            comCounter.add(numBytes);
            stats.setSessionCompletedRateInBytesPerSec(comCounter.getAverageRate());
        }
    }

    void setAnalyzingFileTodo(FileTodo fileTodo) {
        stats.setAnalyzingFileTodo(fileTodo);
    }

    void setSendingFileTodo(FileTodo fileTodo) {
        stats.setSendingFileTodo(fileTodo);
    }

    final long getSessionSourceBytesCompleted() {
        return stats.getSessionSourceBytesCompleted();
    }

    final long getSessionSourceBytesSent() {
        return stats.getSessionActualBytesSent();
    }

    // ......... SESSION ....................................................

    final void startBackupRun() {
        stats.resetBackupRunStats();
        comCounter.reset();
    }

    final void stopBackupRun() {
        stats.setAnalyzingFileTodo(null);
        stats.setSendingFileTodo(null);
        stats.getSessionStopwatch().stop();
    }

    @Override
    public String toString() {
        return "" + stats;
    }

    // ......... UTILS .....................................................
    private static final boolean finest() {
        return log.isLoggable(Level.FINEST);
    }

}
