/*
 * Keeps the latest file scan statistics and answers size, file-count and progress questions from
 * them. Before any stats arrive, or after they are cleared with null, the simple getters return 0
 * or null. The completion figures are computed by CPRule from these stats together with the backup
 * statistics passed in.
 */
package com.ixlatra.desktop.model;

import com.ixlatra.common.util.CPRule;
import com.renrilin.backup.path.ScanPath;
import com.renrilin.backup.path.ScanStats;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ScanStatsModel extends Model {

    private static final Logger log = Logger.getLogger(ScanStatsModel.class.getName());
    private ScanStats scanStats;

    /**
     * Set by the constructor, so getInstance returns the last instance created.
     */
    private static ScanStatsModel self;

    public static ScanStatsModel getInstance() {
        assert (self != null) : "Unable to get ScanStatsModel, instance not created yet.";
        return self;
    }

    public ScanStatsModel() {
        super();
        self = this;
    }

    public void setScanStats(ScanStats stats) {
        this.scanStats = stats;
        // Clearing the stats is always logged; other updates are logged only when FINER is
        // enabled.
        if (scanStats == null || log.isLoggable(Level.FINER)) {
            log();
        }
    }

    public ScanStats getScanStats() {
        return scanStats;
    }

    public boolean isEmpty() {
        return scanStats == null;
    }

    public boolean isScanning() {
        return getScanStats() != null && getScanStats().isScanning();
    }

    public long getTotalSize() {
        ScanStats ss = getScanStats();
        return ss != null ? ss.getTotalSize() : 0;
    }

    public long getCompletedSize(BackupStatsModel backupStats) {
        ScanStats ss = getScanStats();
        // backupStats must be non-null because its stats are read; ss may be null and is passed to
        // CPRule as it is.
        return CPRule.getBackupCompletedSize(ss, backupStats.getStats(), isScanning());
    }

    public long getCompletedFiles(BackupStatsModel backupStats) {
        ScanStats ss = getScanStats();
        return CPRule.getBackupCompletedFiles(ss, backupStats.getStats(), isScanning());
    }

    public double getCompletedRatio(BackupStatsModel backupStats) {
        return CPRule.getBackupCompletedRatio(getScanStats(), backupStats.getStats(), isScanning());
    }

    public long getRemainingFilesToBackup(BackupStatsModel backupStats, boolean includeScheduled) {
        ScanStats ss = getScanStats();
        long remaining = CPRule.getRemainingFilesToBackup(ss, backupStats.getStats(), includeScheduled);
        return remaining;
    }

    public int getTotalFiles() {
        return scanStats != null ? scanStats.getTotalFiles() : 0;
    }

    public long getLastCompletedScanDate() {
        // Returns 0 when no stats are held.
        return scanStats != null ? scanStats.getLastCompletedScanDate() : 0L;
    }

    public ScanPath getCurScanPath() {
        return scanStats != null ? scanStats.getCurScanPath() : null;
    }

    public ScanPath getScanPath(String safePath) {
        return scanStats != null ? scanStats.getScanPath(safePath) : null;
    }

    public void log() {
        String cls = getClass().getSimpleName();
        log.config(cls + ".scanStats=" + scanStats);
    }
}
