/*
 * Turns scan, backup, restore, path-selection, corruption, space, readiness, archive-maintenance
 * and key events into localized history-log messages. Each message key is the class's simple name,
 * a dot and an event suffix. Most entity events first drop sources that share this identity or are
 * a child, then look up the remote computer's display name through the controller and choose
 * target or source wording. For a BackupTarget, the four private helpers also write the formatted
 * message to the per-target backup or restore file log. The only state kept is the controller,
 * which supplies config, retry delay and computer lookup.
 */
package com.ixlatra.service.backup;

import com.ixlatra.common.Computer;
import com.ixlatra.common.util.CPFormatter;
import com.ixlatra.service.CPText;
import com.ixlatra.service.history.HistoryLogger;
import com.ixlatra.service.text.OutOfSpaceReason;
import com.renrilin.backup.BackupEntity;
import com.renrilin.backup.BackupNotReadyCode;
import com.renrilin.backup.BackupSource;
import com.renrilin.backup.BackupStopCode;
import com.renrilin.backup.BackupTarget;
import com.renrilin.backup.manifest.BackupArchiveProperties;
import com.renrilin.backup.manifest.OutOfSpaceStats;
import com.renrilin.backup.manifest.SoftDeleteCode;
import com.renrilin.backup.manifest.maintenance.ArchiveMaintenanceStats;
import com.renrilin.backup.path.ScanStats;
import com.renrilin.backup.restore.RestoreJob;
import com.renrilin.backup.restore.RestoreResult;
import com.renrilin.backup.restore.RestoreStats;
import com.renrilin.backup.save.BackupStats;
import com.renrilin.io.Byte;
import com.renrilin.io.path.Path;
import com.renrilin.io.path.PathSet;
import com.renrilin.utils.LangUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class BackupHistoryMessages {
    /**
     * Prefix for every class-scoped key, so the scan message key becomes
     * "BackupHistoryMessages.scanStarted".
     */
    private static final String NAME = BackupHistoryMessages.class.getSimpleName() + '.';

    /**
     * Source of the encryption flag, the file retry delay and the computer lookup by remote id.
     */
    private final BackupController bc;

    public BackupHistoryMessages(BackupController bc) {
        super();
        this.bc = bc;
    }

    void scanStarted() {
        HistoryLogger.info(NAME + "scanStarted");
    }

    /**
     * stats is read only when completed is true; a stopped scan logs a fixed message with no
     * figures.
     */
    void scanStopped(boolean completed, ScanStats stats) {
        if (completed) {
            final String elapsed = CPText.getElapsedTimeString(stats.getScanDurationInMs());
            final String numFilesString = HistoryLogger.getPluralString("file", stats.getTotalFiles());
            final String totalBytesString = Byte.formatSmartly(stats.getTotalSize());

            HistoryLogger.info(NAME + "scanStopped.complete", elapsed, numFilesString, totalBytesString);
        } else {
            HistoryLogger.info(NAME + "scanStopped.stopped");
        }
    }

    /**
     * Formats the message once, sends it to the target's backup file log only when the entity is a
     * BackupTarget, then always sends it to the history log with a leading "!". The three helpers
     * below follow the same pattern, using warning level or the restore file log.
     */
    private void logBackupInfo(BackupEntity backupEntity, String name, Object... params) {
        final String msg = HistoryLogger.getString(name, params);
        if (backupEntity instanceof BackupTarget) {
            BackupFilesLogger.info(backupEntity.getTargetId(), msg);
        }
        HistoryLogger.info("!" + msg);
    }

    private void logBackupWarning(BackupEntity backupEntity, String name, Object... params) {
        final String msg = HistoryLogger.getString(name, params);
        if (backupEntity instanceof BackupTarget) {
            BackupFilesLogger.warning(backupEntity.getTargetId(), msg);
        }
        HistoryLogger.warning("!" + msg);
    }

    private void logRestoreInfo(BackupEntity backupEntity, String name, Object... params) {
        final String msg = HistoryLogger.getString(name, params);
        if (backupEntity instanceof BackupTarget) {
            RestoreFilesLogger.info(backupEntity.getTargetId(), msg);
        }
        HistoryLogger.info("!" + msg);
    }

    private void logRestoreWarning(BackupEntity backupEntity, String name, Object... params) {
        final String msg = HistoryLogger.getString(name, params);
        if (backupEntity instanceof BackupTarget) {
            RestoreFilesLogger.warning(backupEntity.getTargetId(), msg);
        }
        HistoryLogger.warning("!" + msg);
    }

    /**
     * True when the entity has the same identity or is a child.
     */
    private static boolean isSameOrChild(BackupEntity b) {
        return b.isSameIdentity() || b.isChild();
    }

    /**
     * Only a BackupSource that is the same identity or a child is skipped; a BackupTarget is never
     * ignored here.
     */
    private static boolean shouldIgnore(BackupEntity backupEntity) {
        boolean ignore = ((backupEntity instanceof BackupSource) && isSameOrChild(backupEntity));

        return ignore;
    }

    void backupStarted(BackupEntity backupEntity, int numFilesTodo, long numBytesTodo) {
        if (shouldIgnore(backupEntity)) {
            return;
        }

        final String numFilesString = HistoryLogger.getPluralString("file", numFilesTodo);
        // direction is called with backup=true, so a target reads "to" and a source reads "from".
        logBackupInfo(backupEntity, NAME + "backupStarted", direction(backupEntity, true, false), getComputerName(backupEntity), numFilesString, Byte
                .formatSmartly(numBytesTodo));
    }

    /**
     * Logs up to three parts in order: a summary or empty notice, the stop reason when not
     * completed, and retry information when files are queued for retry.
     */
    void backupStopped(BackupEntity backupEntity, boolean completed, BackupStopCode stopReasonCode, Collection<File> retries) {
        if (shouldIgnore(backupEntity)) {
            return;
        }

        final BackupStats stats = backupEntity.getStats();
        final int numCompleted = stats.getSessionFilesCompleted();

        // A null retries collection is replaced by an empty list so the isEmpty checks below can
        // run without a null check.
        if (null == retries) {
            retries = new ArrayList<File>(0);
        }

        // The short "empty" message needs all three conditions: completed, no files finished this
        // session, and no retries. Any other mix gets the full summary.
        if (completed && numCompleted == 0 && retries.isEmpty()) {
            logBackupInfo(backupEntity, NAME + "backupStopped.empty", direction(backupEntity, true, false), getComputerName(backupEntity));
        } else {
            final boolean target = (backupEntity instanceof BackupTarget);
            // Selects the key suffix "backupStopped.target" or "backupStopped.source".
            final String key = target ? "target" : "source";
            final String result = HistoryLogger.getString(NAME + (completed ? "completed" : "stopped"));
            final String computer = getComputerName(backupEntity);
            final String duration = CPText.getElapsedTimeString(stats.getSessionStopwatch().getElapsed());
            final String numFilesString = HistoryLogger.getPluralString("file", numCompleted);
            final String bytesCompleted = Byte.formatSmartly(stats.getSessionSourceBytesCompleted());
            final String actualBytes = Byte.formatSmartly(stats.getSessionActualBytesSent());

            // The encrypted text is added only for a target with encryption enabled; otherwise an
            // empty string fills that placeholder.
            final String encrypted = target && bc.getConfig().encryptionEnabled.getValue() ? HistoryLogger.getString(NAME + "encrypted")
                    : "";

            String rate = "";
            String speedBoost = "";

            // A target uses the send rate and the session completed rate; a source uses the
            // receive rate and leaves completedRate at 0, so a source never shows a speed boost.
            double actualRate = 0.0d;
            double completedRate = 0.0d;
            if (target) {
                actualRate = stats.getSendRateInBytesPerSec();
                completedRate = stats.getSessionCompletedRateInBytesPerSec();
            } else {
                actualRate = stats.getReceiveRateInBytesPerSec();
            }
            if (actualRate > 0d) {
                rate = HistoryLogger.getString("rate", Byte.formatInKB(actualRate));
            }
            // The boost text appears only when the completed rate beats the wire rate. With 2000
            // B/s completed and 500 B/s actual, rate shows 500 and speedBoost shows 2000, each
            // formatted in KB.
            if (completedRate > 0d && completedRate > actualRate) {
                speedBoost = HistoryLogger.getString("speedBoost", Byte.formatInKB(completedRate));
            }

            logBackupInfo(backupEntity, NAME + "backupStopped." + key, result, computer, duration, numFilesString, bytesCompleted, actualBytes, rate,
                    speedBoost, encrypted);
        }

        // if we didn't complete, log the stop reason
        if (!completed && stopReasonCode != BackupStopCode.NONE) {
            // Logged only when the backup did not complete and a real code is set, so NONE adds
            // nothing.
            logBackupInfo(backupEntity, NAME + "backupStopped.reason", getStopMessage(stopReasonCode));
        }

        // log info about files that will be retried
        if (!retries.isEmpty()) {
            // Only a target can report hosted; a source always asks the controller for the
            // non-hosted retry delay.
            boolean hostedDestination = false;

            if (backupEntity instanceof BackupTarget) {
                hostedDestination = ((BackupTarget) backupEntity).isHosted();
            }
            final String retryDelay = CPText.getElapsedTimeString(bc.getFileRetryDelay(hostedDestination));

            final String numFilesString = HistoryLogger.getPluralString("file", retries.size());
            logBackupInfo(backupEntity, NAME + "backupStopped.retry.summary", numFilesString, retryDelay);

            // per-file details only for a backup target
            if (backupEntity instanceof BackupTarget) {
                // Per-file retry lines go to the target's backup file log only, not to the history
                // log.
                for (final File file : retries) {
                    final String msg = HistoryLogger.getString(NAME + "backupStopped.retry.file", file);
                    BackupFilesLogger.warning(backupEntity.getTargetId(), msg);
                }
            }
        }
    }

    /**
     * Looks up the localized text under "BackupStopCode.<code>" and falls back to the code's own
     * toString when the lookup has no value.
     */
    private String getStopMessage(BackupStopCode stopReasonCode) {
        String value = HistoryLogger.getString(BackupStopCode.class.getSimpleName() + "." + stopReasonCode.toString());
        if (!LangUtils.hasValue(value)) {
            value = stopReasonCode.toString();
        }
        return value;
    }

    /**
     * Logs the start line, then the destination only for a target or a local restore. An empty
     * restore path is shown as the original-location text.
     */
    void restoreStarted(BackupEntity backupEntity, RestoreJob job) {
        if (shouldIgnore(backupEntity)) {
            return;
        }

        final boolean localRestore = job.isLocalRestore();
        final int numFiles = job.getNumFilesToRestore();
        final long numBytes = job.getNumBytesToRestore();
        final String numFilesString = HistoryLogger.getPluralString("file", numFiles);
        final String numBytesString = Byte.formatSmartly(numBytes);
        final String direction = direction(backupEntity, false, localRestore);
        final String name = getComputerName(backupEntity);

        logRestoreInfo(backupEntity, NAME + "restoreStarted", direction, name, numFilesString, numBytesString);

        if ((backupEntity instanceof BackupTarget) || localRestore) {
            if (LangUtils.hasValue(job.getRestorePath())) {
                logRestoreInfo(backupEntity, NAME + "restoreDestination", job.getRestorePath());
            } else {
                final String value = HistoryLogger.getString(NAME + "restoreDestination.originalLocation");
                logRestoreInfo(backupEntity, NAME + "restoreDestination", value);
            }
        }
    }

    /**
     * Summary wording and destination depend on whether the entity is a target or the restore is
     * local. A source that is not restoring locally gets a single history-only line.
     */
    void restoreStopped(BackupEntity backupEntity, RestoreStats stats, RestoreJob job, long resumeTime) {
        if (shouldIgnore(backupEntity)) {
            return;
        }

        final boolean localRestore = job.isLocalRestore();
        final boolean completed = job.isCompleted();
        final int numCompleted = stats.getNumFilesRestored();

        // These keys carry no NAME prefix, unlike the completed/stopped lookup in backupStopped.
        final String result = completed ? HistoryLogger.getString("completed") : HistoryLogger.getString("stopped");
        final String numFilesString = HistoryLogger.getPluralString("file", numCompleted);

        final double rate;
        // Opposite of backupStopped: a target reports its receive rate and a source its send rate.
        // The rate is always formatted, even when it is zero.
        if (backupEntity instanceof BackupTarget) {
            rate = stats.getReceiveRateInBytesPerSec();
        } else {
            rate = stats.getSendRateInBytesPerSec();
        }
        final String rateString = Byte.formatInKB(rate);
        final String computer = getComputerName(backupEntity);

        if ((backupEntity instanceof BackupTarget) || localRestore) {
            // A local restore uses the "for" wording; otherwise the target wording is used.
            final String txtKey = localRestore ? "restoreStopped.for" : "restoreStopped.target";
            logRestoreInfo(backupEntity, NAME + txtKey, result, computer, numFilesString, rateString);

            // report when an unfinished restore will be resumed
            if (!completed && resumeTime > 0L && resumeTime != Long.MAX_VALUE) {
                final long diff = resumeTime - System.currentTimeMillis();
                if (diff > 0) {
                    final String restoreRetryDuration = CPText.getElapsedTimeString(diff);
                    HistoryLogger.info(NAME + "restoreStopped.retry", restoreRetryDuration);
                }
            }
        } else {
            // Goes straight to the history log with no "!" prefix and no file-log copy.
            HistoryLogger.info(NAME + "restoreStopped.source", result, computer, numFilesString, rateString);
        }

        // if there were issues, display the issues
        if ((backupEntity instanceof BackupTarget) || localRestore) {
            // Problem details are shown only where the destination line was shown. The collection
            // is untyped and each element is cast to RestoreResult.
            final Collection problems = stats.getProblemResults();
            if (problems != null && problems.size() > 0) {
                logRestoreWarning(backupEntity, NAME + "restoreStopped.failed", HistoryLogger.getPluralString("file", problems.size()));
                // For each result only the first matching problem kind is logged. A result
                // matching none of them is counted in the summary but gets no line of its own.
                for (final Iterator iter = problems.iterator(); iter.hasNext();) {
                    final RestoreResult r = (RestoreResult) iter.next();
                    if (r.isProblemChecksumFailed()) {
                        logRestoreWarning(backupEntity, NAME + "restoreStopped.failed.checksum", r.getOutputPath());
                    } else if (r.isProblemUnableToReplaceOriginal()) {
                        // A replace failure logs two lines: the intended path and the path
                        // actually written.
                        logRestoreWarning(backupEntity, NAME + "restoreStopped.failed.replace", r.getOutputPath());
                        logRestoreWarning(backupEntity, NAME + "restoreStopped.failed.replace.to", r.getActualOutputPath());
                    } else if (r.isProblemUnknown()) {
                        logRestoreWarning(backupEntity, NAME + "restoreStopped.failed.unknown", r.getOutputPath());
                    } else if (r.isSkippingUnsupportedFile()) {
                        logRestoreWarning(backupEntity, NAME + "restoreStopped.failed.skippingUnsupported", r.getOutputPath());
                    }
                }
            }
        }
    }

    /**
     * Splits every path by its selected flag into included and excluded lists of safe paths, then
     * logs both with "+" and "-" markers.
     */
    void updateBackupPaths(PathSet backupPaths) {
        final List<String> addList = new ArrayList<String>();
        final List<String> removeList = new ArrayList<String>();
        // prepare add & remove lists
        for (final Object element : backupPaths.getAllPaths()) {
            final Path path = (Path) element;
            if (path.isSelected()) {
                addList.add(path.getSafePath());
            } else {
                removeList.add(path.getSafePath());
            }
        }
        // log lists
        if (!addList.isEmpty()) {
            HistoryLogger.info(NAME + "updateBackupPaths");
            for (final String filename : addList) {
                HistoryLogger.info("! + " + filename);
            }
            // Excluded paths are listed only when at least one path is included.
            if (!removeList.isEmpty()) {
                HistoryLogger.info(NAME + "updateBackupPaths.exclude");
                for (final String filename : removeList) {
                    HistoryLogger.info("! - " + filename);
                }
            }
        } else {
            // With no selected path, only a warning is logged, even if excluded paths exist.
            HistoryLogger.warning(NAME + "updateBackupPaths.none");
        }

    }

    /**
     * Counts are plain decimal strings with no plural handling. The target message also carries
     * the formatted timestamp; the source message omits it.
     */
    void corruptionDetected(BackupEntity backupEntity, long timestamp, int numFilesRemoved, long numBadBlocks) {
        if (shouldIgnore(backupEntity)) {
            return;
        }

        final String computerName = getComputerName(backupEntity);
        final String timeString = CPFormatter.getLongDateString(timestamp);
        final String numFilesString = String.valueOf(numFilesRemoved);
        final String numBadBlocksString = String.valueOf(numBadBlocks);
        if (backupEntity instanceof BackupTarget) {
            // The String array is passed directly as the varargs array, so its elements become the
            // message parameters.
            Object[] args = new String[] { computerName, numFilesString, numBadBlocksString, timeString };
            HistoryLogger.warning(NAME + "corruptionDetected.target", args);
        } else {
            Object[] args = new String[] { computerName, numFilesString, numBadBlocksString };
            HistoryLogger.warning(NAME + "corruptionDetected.source", args);
        }
    }

    /**
     * Falls back to the remote id as a decimal string, such as "12345", when no computer or no
     * name is known.
     */
    private String getComputerName(BackupEntity backupEntity) {
        long uid = backupEntity.getRemoteId();
        Computer computer = bc.getApp().getComputer(uid);

        return ((computer == null || computer.getName() == null) ? ("" + backupEntity.getRemoteId()) : computer.getName());
    }

    /**
     * A local restore always reads "for". Otherwise a target reads "to" for backup and "from" for
     * restore, and a source reads the reverse.
     */
    private String direction(BackupEntity backupEntity, boolean backup, boolean localRestore) {
        if (localRestore) {
            String forString = HistoryLogger.getString("direction.for");
            return forString;
        } else {
            String to = HistoryLogger.getString("direction.to");
            String from = HistoryLogger.getString("direction.from");
            return (backupEntity instanceof BackupTarget) ? (backup ? to : from) : (backup ? from : to);
        }
    }

    void outOfSpace(BackupEntity entity, OutOfSpaceStats oos) {
        if (shouldIgnore(entity)) {
            return;
        }

        final String computer = getComputerName(entity);
        // Reason text is derived from the out-of-space stats; only the key differs between target
        // and source.
        final String reasonText = OutOfSpaceReason.getReasonText(oos);
        if (entity instanceof BackupTarget) {
            HistoryLogger.warning(NAME + "outOfSpace.target", computer, reasonText);
        } else {
            HistoryLogger.warning(NAME + "outOfSpace.source", computer, reasonText);
        }
    }

    void backupNotReady(BackupEntity entity, BackupNotReadyCode code) {
        if (shouldIgnore(entity)) {
            return;
        }

        final String computerName = getComputerName(entity);
        // Resolved like the stop message: localized text under "BackupNotReadyCode.<code>", or the
        // code name when the lookup has no value.
        final String reason = getNotReadyMessage(code);
        if (entity instanceof BackupTarget) {
            HistoryLogger.info(NAME + "notReady.target", computerName, reason);
        } else {
            HistoryLogger.info(NAME + "notReady.source", computerName, reason);
        }
    }

    /**
     * Accepts format arguments for the localized text, though the one call here passes none.
     */
    private String getNotReadyMessage(BackupNotReadyCode code, Object... objects) {
        String value = HistoryLogger.getString(BackupNotReadyCode.class.getSimpleName() + "." + code.toString(), objects);
        if (!LangUtils.hasValue(value)) {
            value = code.toString();
        }
        return value;
    }

    void maintainArchive(BackupEntity entity, ArchiveMaintenanceStats stats) {
        if (shouldIgnore(entity)) {
            return;
        }

        // Acts only on a non-null stats object whose reduce state is set and has just changed, so
        // a repeated state is not logged twice.
        if (stats != null && stats.getReduceState() != null && stats.isReduceStateChanged()) {
            BackupArchiveProperties.ReduceState reduceState = stats.getReduceState();
            // The start message needs a running reduction in the prune-files step, and only a
            // source logs it.
            if (stats.isRunning() && reduceState == BackupArchiveProperties.ReduceState.STEP_1_PRUNE_FILES) {
                // started pruning
                if (!(entity instanceof BackupTarget)) {
                    // only the source logs the start message
                    String name = getComputerName(entity);
                    HistoryLogger.info(NAME + "maintenanceStarted", name);
                }
            } else if (!stats.isRunning()) {
                // Completion is logged by a target or a source once the reduction has stopped,
                // reports completed, and the state has returned to OFF.
                if (stats.isReductionCompleted() && reduceState == BackupArchiveProperties.ReduceState.OFF) {
                    // just got done pruning (i.e. the last reduce state).
                    String name = getComputerName(entity);
                    HistoryLogger.info(NAME + "maintenanceCompleted", name);
                }
            }
        }
    }

    /**
     * Has no shouldIgnore check, so any entity can log this, but only when the keys do not match.
     */
    void privateKeyChanged(BackupEntity entity, boolean match, String manifestPath) {
        if (!match) {
            // logged for all entities
            String computerName = getComputerName(entity);
            HistoryLogger.info(NAME + "privateKeyChanged", computerName, manifestPath);
        }
    }

    void privateKeyChecksumFailed(BackupEntity entity, String manifestPath) {
        String computerName = getComputerName(entity);
        // The logged path is the manifest path with "." and the OLDKEY soft-delete code appended.
        manifestPath = manifestPath + "." + SoftDeleteCode.OLDKEY;
        HistoryLogger.warning(NAME + "privateKeyChecksumFailed", computerName, manifestPath);
    }
}
