/*
 * Derives backup states from computer, license and statistics objects. It answers whether a
 * destination may receive backups, whether a backup is complete, how much of it is done, how stale
 * the last backup is and when the next one runs. It also reports which hosted license state
 * applies and whether archive compaction may start. The methods are static and build on one
 * another: getComputerBackupStatus and getBackupCompletedRatio call isBackupComplete, which relies
 * on hasBackupStarted. Completed sizes and file counts are only counted once a backup has started
 * and no scan is running. Most methods answer a null input with false, zero, -1, null or SAFE
 * instead of throwing.
 */
package com.ixlatra.common.util;

import com.ixlatra.common.Computer;
import com.ixlatra.common.IComputer;
import com.ixlatra.common.config.RunWindow;
import com.ixlatra.common.license.CPLicense;
import com.renrilin.auth.ExpireLicense;
import com.renrilin.auth.ILicense;
import com.renrilin.backup.manifest.BackupArchiveProperties;
import com.renrilin.backup.manifest.maintenance.ArchiveMaintenanceStats;
import com.renrilin.backup.path.ScanStats;
import com.renrilin.backup.save.BackupStats;
import com.renrilin.utils.Time;

import java.text.ParseException;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class CPRule {

    private static final Logger log = Logger.getLogger(CPRule.class.getName());
    public static final int COMPUTER_NAME_MAX_LENGTH = 30;

    public static final int MIN_VERSIONS = 1;
    public static final int MAX_VERSIONS = 99;

    // Lowest bytes per second we will allow
    private static final long MINIMUM_BYTES_PER_SEC_LOW = 10 * 1024;

    public static final int PASSWORD_MAX_LENGTH = 128;

    /**
     * Staleness levels returned by getComputerBackupStatus.
     */
    public enum BackupStatus {
        SEVERE, WARNING, SAFE
    }

    /**
     * Chosen by getCPCLicenseState from the hosted sub-license's reference id and expiry.
     */
    public enum CPCLicenseState {
        ACTIVE_SUBSCRIPTION, ACTIVE_FREE_TRIAL, EXPIRED_SUBSCRIPTION, EXPIRED_FREE_TRIAL
    }

    public static boolean isRateValid(double rate) {
        return rate >= MINIMUM_BYTES_PER_SEC_LOW;
    }

    /**
     * Only NEW_VERSION, OLD_VERSION and NOT_AUTHORIZED count as errors; null and every other code
     * give false.
     */
    public static boolean isErrorDisconnectCode(IComputer.DisconnectedCode dcode) {
        if (dcode == null)
            return false;

        return (dcode.equals(IComputer.DisconnectedCode.NEW_VERSION)
                        || dcode.equals(IComputer.DisconnectedCode.OLD_VERSION)
                        || dcode.equals(IComputer.DisconnectedCode.NOT_AUTHORIZED));
    }

    /**
     * Are we so old we have to bug the user about it?
     *
     * @param warningInMinutes is the older threshold in MINUTES
     * @param severeInMinutes is the older threshold in MINUTES
     */
    public static BackupStatus getComputerBackupStatus(Computer computer, BackupStats stats, ILicense license, int warningInMinutes,
                                                       int severeInMinutes, boolean scanning) {

        // Completion is judged without scheduled files.
        final boolean complete = isBackupComplete(stats, scanning, false);
        final boolean connected = (computer != null) && computer.isConnected();
        final boolean target = isTarget(computer, license);
        final boolean selectedForBackup = stats != null ? stats.isSelectedForBackup() : false;
        final long lastBackupTime = stats != null ? stats.getLastBackupTimestamp() : -1;

        // Determine our time window for figuring status
        final int minutes = (int) ((Time.getNowInMillis() - lastBackupTime) / 60000L);

        // Missing data, any scan, a live connection, a destination not used for backup, a non-target
        // destination, no recorded backup or a finished backup all report SAFE before age is
        // considered. This also means minutes is never used when the timestamp is -1.
        if ((computer == null) || (stats == null) || scanning || connected || !selectedForBackup || !target || (lastBackupTime < 1)
                        || complete) {
            return BackupStatus.SAFE;
        }

        // Elapsed minutes pick the level. With a warning threshold of 120 and a severe threshold
        // of 1440, a backup 30 minutes old gives SAFE, 180 gives WARNING and 2000 gives SEVERE. A
        // value equal to a threshold moves up a level, so exactly 120 gives WARNING.
        if (minutes < warningInMinutes) {
            return BackupStatus.SAFE;
        } else if (minutes < severeInMinutes) {
            return BackupStatus.WARNING;
        } else {
            return BackupStatus.SEVERE;
        }
    }

    /**
     * A destination counts only if it is flagged as a target and the license grants
     * admin.backup.any. When its isCpc flag is set, the license must also grant
     * admin.backup.hosted. A null destination or license gives false.
     */
    public static boolean isTarget(Computer destination, ILicense license) {
        if ((destination == null) || !destination.isTarget() || (license == null)) {
            return false;
        } else {
            final boolean noBackup = !license.isAuthorized("admin.backup.any");
            if (noBackup) {
                return false;
            } else {
                if (destination.isCpc()) {
                    return license.isAuthorized("admin.backup.hosted");
                } else {
                    return true;
                }
            }
        }
    }

    /**
     * Same permission checks as isTarget, but starts from the destination's isAvailableTarget
     * flag.
     */
    public static boolean isAvailableTarget(Computer destination, ILicense license) {
        if ((destination == null) || !destination.isAvailableTarget() || (license == null)) {
            return false;
        } else {
            final boolean noBackup = !license.isAuthorized("admin.backup.any");
            if (noBackup) {
                return false;
            } else {
                if (destination.isCpc()) {
                    return license.isAuthorized("admin.backup.hosted");
                } else {
                    return true;
                }
            }
        }
    }

    /**
     * A backup counts as started once any file has been backed up or the stats are marked as
     * selected for backup. A selected destination therefore counts as started even with zero files
     * done.
     */
    public static boolean hasBackupStarted(BackupStats stats) {
        if (stats == null) {
            return false;
        } else {
            final boolean filesBackedUp = (stats.getNumFilesBackedUp() > 0) || stats.isSelectedForBackup();
            return filesBackedUp;
        }
    }

    /**
     * Complete means no remaining files and a started backup; scheduled files are added to the
     * remaining count when includeScheduled is set. A scan by the caller or one reported by the
     * stats gives false. For example, 0 remaining and 4 scheduled files is complete without
     * scheduled files but not with them.
     */
    public static boolean isBackupComplete(BackupStats stats, boolean scanning, boolean includeScheduled) {
        if ((stats == null) || scanning) {
            return false;
        } else {
            final boolean scanningDestination = (stats != null) ? stats.isScanning() : false;
            if (scanningDestination) {
                return false;
            } else {
                int remainingFiles = stats.getNumRemainingFilesToBackup();
                if (includeScheduled) {
                    remainingFiles += stats.getNumScheduledFiles();
                }
                final boolean backupStarted = hasBackupStarted(stats);
                final boolean completed = ((remainingFiles == 0) && backupStarted);
                return completed;
            }
        }
    }

    public static long getBackupTotalSize(ScanStats ss, boolean scanning) {
        return (ss != null) && !scanning ? ss.getTotalSize() : 0;
    }

    /**
     * Completed bytes are the scan total minus the adjusted remaining source bytes, so 1000 − 300
     * gives 700; a negative difference is clamped to 0. Nothing counts while any scan runs or
     * before the backup has started, so a null bs never reaches the subtraction.
     */
    public static long getBackupCompletedSize(ScanStats ss, BackupStats bs, boolean scanning) {
        long completed = 0;
        final boolean scanningDestination = (bs != null) ? bs.isScanning() : false;
        final boolean backupStarted = hasBackupStarted(bs);
        if ((ss != null) && !scanning && !scanningDestination && backupStarted) {
            completed = (ss.getTotalSize() - bs.getNumRemainingSourceBytesAdjustedWithTodo());
            if (completed < 0) {
                completed = 0;
            }
        }
        return completed;
    }

    /**
     * Same rules as getBackupCompletedSize, applied to file counts: 100 total files with 40
     * remaining gives 60.
     */
    public static long getBackupCompletedFiles(ScanStats ss, BackupStats bs, boolean scanning) {
        long completed = 0;
        final boolean scanningDestination = (bs != null) ? bs.isScanning() : false;
        final boolean backupStarted = hasBackupStarted(bs);
        if ((ss != null) && !scanning && !scanningDestination && backupStarted) {
            completed = (ss.getTotalFiles() - bs.getNumRemainingFilesToBackup());
            if (completed < 0) {
                completed = 0;
            }
        }
        return completed;
    }

    /**
     * Returns 0 during any scan and exactly 1.0 once isBackupComplete agrees; otherwise it divides
     * completed bytes by total bytes.
     */
    public static double getBackupCompletedRatio(ScanStats ss, BackupStats stats, boolean scanning) {
        if (scanning) {
            return 0.0;
        } else {
            final boolean scanningDestination = (stats != null) ? stats.isScanning() : false;
            if (scanningDestination) {
                return 0;
            } else if (isBackupComplete(stats, scanning, false)) {
                return 1.0;
            } else {
                double totalSize = getBackupTotalSize(ss, scanning);
                // completed can exceed total size if user deletes a file that has been backed up
                final double completedSize = getBackupCompletedSize(ss, stats, scanning);
                // Raising the total keeps the ratio at most 1, so 1200 completed bytes against a
                // total of 1000 gives 1.0.
                if (totalSize < completedSize) {
                    totalSize = completedSize;
                }
                double result = (totalSize > 0) ? (completedSize / totalSize) : 0.0;
                // A positive ratio below 0.0001 is raised to it, so 50 of 1,000,000 bytes
                // (0.00005) gives 0.0001; an exact 0 stays 0.
                if (result < 0.0001 && result > 0) {
                    result = 0.0001;
                }
                return result;
            }
        }
    }

    /**
     * Return the license state (for CPC)
     */
    public static CPCLicenseState getCPCLicenseState(ILicense license) {
        // Without a license, the state is EXPIRED_FREE_TRIAL.
        if (license == null) {
            return CPCLicenseState.EXPIRED_FREE_TRIAL;
        }
        assert (license instanceof CPLicense) : "All licenses should be a CPLicense.";
        // The cast needs a CPLicense; with assertions disabled, any other type fails here with
        // ClassCastException.
        final CPLicense topLicense = (CPLicense) license;
        final ExpireLicense cpcLicense = topLicense.getCPCHostedLicense(false);
        if (cpcLicense != null) {
            // The reference id B42_TRIAL marks a free trial and any other id a subscription;
            // isExpired then chooses between active and expired.
            if ("B42_TRIAL".equals(cpcLicense.getReferenceId())) {
                if (!cpcLicense.isExpired()) {
                    return CPCLicenseState.ACTIVE_FREE_TRIAL;
                } else {
                    return CPCLicenseState.EXPIRED_FREE_TRIAL;
                }
            } else {
                if (!cpcLicense.isExpired()) {
                    return CPCLicenseState.ACTIVE_SUBSCRIPTION;
                } else {
                    return CPCLicenseState.EXPIRED_SUBSCRIPTION;
                }
            }
        } else {
            // With assertions disabled, a missing hosted sub-license is reported as an expired
            // trial.
            assert false : "Should always be a CPC subscription";
            return CPCLicenseState.EXPIRED_FREE_TRIAL;
        }
    }

    /**
     * Return the CPC license
     */
    public static ExpireLicense getCPCLicense(ILicense license) {
        // Returns null for a null license, otherwise whatever getCPCHostedLicense(false) gives,
        // which may itself be null.
        if (license == null) {
            return null;
        }
        assert (license instanceof CPLicense) : "All licenses should be a CPLicense.";
        final CPLicense topLicense = (CPLicense) license;
        final ExpireLicense cpcLicense = topLicense.getCPCHostedLicense(false);
        return cpcLicense;
    }

    public static long getRemainingFilesToBackup(ScanStats ss, BackupStats stats, boolean includeScheduled) {
        if (ss == null) {
            return 0L;
        } else {
            // Without stats, every scanned file counts as remaining.
            long remainingFiles = (stats != null) ? stats.getNumRemainingFilesToBackup() : ss.getTotalFiles();
            // never greater than ss!
            if (remainingFiles > ss.getTotalFiles()) {
                remainingFiles = ss.getTotalFiles();
            }

            // Scheduled files are added after the cap, so the result can exceed the scan total:
            // 100 total files, 120 remaining and 5 scheduled gives 105.
            if (includeScheduled && (stats != null)) {
                remainingFiles += stats.getNumScheduledFiles();
            }
            return remainingFiles;
        }
    }

    /**
     * The window must not be null. An always-run window accepts any time without parsing.
     * Otherwise scanTime is parsed as HH:mm, such as 02:30, and a parse failure is logged and
     * treated as outside the window.
     */
    public static boolean isScanTimeWithinBackupSchedule(RunWindow window, String scanTime) {
        if (window.isAlwaysRun()) {
            return true;
        }

        try {
            DailyEvent windowDailyEvent = new DailyEvent(window.getStartTimeOfDay(), window.getEndTimeOfDay());
            Date d = Time.parseDateFromString("HH:mm", scanTime);
            return windowDailyEvent.within(d);
        } catch (ParseException e) {
            log.log(Level.WARNING, e.toString(), e);
            return false;
        }

    }

    /**
     * Returns a time in milliseconds comparable to System.currentTimeMillis, or -1 when stats or
     * license is missing or nothing is due.
     */
    public static long getNextBackup(BackupStats stats, ILicense lic) {
        if (stats == null || lic == null)
            return -1;

        final long now = System.currentTimeMillis();
        final boolean realtime = lic.isAuthorized("admin.backup.realtime");
        final long nextBackupTimestamp = stats.getNextBackupTimestamp();
        final int numTodos = stats.getNumRemainingFilesToBackup();
        // The stored next-backup time is used when it lies in the future and either realtime is
        // not licensed or files remain to be backed up.
        if (nextBackupTimestamp > now && (!realtime || numTodos > 0)) {
            // when we do a schedule-based or manual backup
            // or if not licensed for realtime
            // or we are not complete (regardless of location)
            return nextBackupTimestamp;
        } else {
            final long nextScheduledTime = stats.getNextScheduledTime();
            final int numScheduledTodos = stats.getNumScheduledFiles();
            // Otherwise, pending scheduled files with a future time decide, and the later of the
            // two times is returned. For example, a next backup at now + 10 min and a scheduled
            // time at now + 60 min with 3 files gives now + 60 min.
            if (nextScheduledTime > now && numScheduledTodos > 0) {
                return (nextBackupTimestamp > nextScheduledTime) ? nextBackupTimestamp : nextScheduledTime;
            }
        }
        return -1;
    }

    /**
     * Whether a compact (archive maintenance) can be started for the given backup stats.
     */
    public static boolean isCompactMaintenanceAvailable(BackupStats stats) {
        if (stats == null)
            return false;

        // Must have a last backup timestamp.
        final boolean lastBackupExists = stats.getLastBackupTimestamp() > 0;
        if (!lastBackupExists)
            return false;

        // Must have some manifest size.
        final long manifestSize = stats.isBackupTarget() ? stats.getRemoteManifestSize() : stats.getManifestSize();
        final boolean sizeExists = manifestSize > 0;
        if (!sizeExists)
            return false;

        final ArchiveMaintenanceStats mstats = stats.getArchiveMaintenanceStats();
        // With no maintenance stats there is nothing to block compaction, so it is allowed.
        if (mstats == null)
            return true;

        // The current maintenance job cannot be running
        if (mstats.isRunning())
            return false;

        // If it is a backup target, the cache (separate from the archive) could be being maintained
        if (stats.isBackupTarget()) {
            ArchiveMaintenanceStats cstats = stats.getCacheMaintenanceStats();
            if ((cstats != null) && cstats.isRunning())
                return false;
        }

        // The reduce state must be off.
        final BackupArchiveProperties.ReduceState rstats = mstats.getReduceState();
        // A null reduce state is treated like OFF.
        if ((rstats != null) && !BackupArchiveProperties.ReduceState.OFF.equals(rstats)) {
            return false;
        }

        // nothing preventing us from doing it -- go for it
        return true;
    }

}
