package com.renrilin.backup.restore;

import com.renrilin.backup.BackupSource;
import com.renrilin.backup.event.restore.FileRestoreDoneEvent;
import com.renrilin.backup.event.restore.FileRestoreFailedEvent;
import com.renrilin.backup.event.restore.RestoreStartedEvent;
import com.renrilin.backup.event.restore.RestoreStoppedEvent;
import com.renrilin.backup.exception.QueueNotRunningException;
import com.renrilin.backup.handler.IBackupHandler;
import com.renrilin.backup.manifest.FileVersion;
import com.renrilin.backup.manifest.ManifestManager;
import com.renrilin.backup.manifest.SecureFileVersion;
import com.renrilin.backup.save.BackupData;
import com.renrilin.utils.Counter;

import java.util.logging.Level;
import java.util.logging.Logger;

public class LocalRestoreQueue extends RestoreQueue {

    private static final Logger log = Logger.getLogger(LocalRestoreQueue.class.getName());

    private static final long RATE_INTERVAL = 10 * 1000;

    private RestoreStats localRestoreStats;

    /**
     * Accumulates restored source bytes; gatherIoRate reads its current and average rates.
     */
    private final Counter ioCounter = new Counter(5000, 30);

    /**
     * Set to construction time, so the first gatherIoRate call refreshes the rates at once.
     */
    private long nextIoCheck = System.currentTimeMillis();

    /**
     * Counts rate refreshes. Every sixth refresh logs at FINE, so at most about once a minute
     * given the ten-second spacing.
     */
    private int ioCheckCount;

    public LocalRestoreQueue(BackupSource backupSource, ManifestManager manifestManager, RestoreJob job) {
        super(backupSource, manifestManager, job);
    }

    public RestoreStats getLocalRestoreStats() {
        return localRestoreStats;
    }

    @Override
    protected RestoreResult processRestoreTodo(RestoreTodo todo) throws QueueNotRunningException, Exception {
        IBackupHandler restoreHandler = todo.getBackupHandler();
        restoreHandler.init(env, new RestoreControl(), todo.getFileVersion());
        RestoreResult result = restoreHandler.executeLocalRestore(getRestoreJob(), todo.getFileHistory());
        return result;
    }

    @Override
    protected void kill(String msg, Throwable e) {
        super.kill(msg, e);
        // After the base shutdown, also tells the source to stop its local restore.
        backupSource.stopLocalRestore(0);
    }

    @Override
    protected boolean isOk() {
        // Local restores have no precondition here, whereas the remote queue requires the source
        // to be authorized.
        return true;
    }

    @Override
    protected void restoreStarted(RestoreJob job) throws Exception {
        // A null job means the restore was cancelled before it began: no stats are created and no
        // start event is sent.
        if (job != null) {
            localRestoreStats = new RestoreStats((backupSource.getSourceId()), backupSource.getTargetId(),
                    backupSource.isBackupTarget());
            localRestoreStats.init(job);
            // Resetting keeps bytes from an earlier run out of this run's rates.
            ioCounter.reset();
            log.info("-->> Local Restore STARTED! " + localRestoreStats.toProgressString() + ", " + job);
            backupSource.sendEvent(new RestoreStartedEvent(backupSource, job));
        } else {
            log.info("Local Restore started but already cancelled, instructions are null! " + this);
        }
    }

    @Override
    protected void restoreStopped(boolean completed, boolean error) throws Exception {
        // The problem count comes from the local stats, so restoreStarted must already have
        // created them.
        restoreJob.setCompleted(completed, getLocalRestoreStats().getProblemCount());
        if (error) {
            log.info("Local restore stopped due to error, delaying resume time by 1 hour");
            // According to the log line, this pushes the job's resume time back by an hour.
            restoreJob.setErrorDelay();
        }
        localRestoreStats.stopped(restoreJob);
        log.info("-->> Local Restore " + (restoreJob.isCompleted() ? "COMPLETED" : "STOPPED") + "! "
                + localRestoreStats.toProgressString() + ", " + restoreJob);
        // Last rate refresh, if due, so the stopped event carries current rates.
        gatherIoRate();
        backupSource.sendEvent(new RestoreStoppedEvent(backupSource, localRestoreStats, restoreJob));
    }

    @Override
    protected void notifyFileRestoreStarted(RestoreTodo todo) throws Exception {
        SecureFileVersion secureFileVersion = todo.getFileVersion();
        long numSourceBytes = secureFileVersion.getVersion().getSourceLength();
        // The byte count is read from the secure version. The source file name needs the version
        // converted with the job's cipher.
        FileVersion fileVersion = secureFileVersion.toFileVersion(restoreJob.getCipher128());
        localRestoreStats.setCurrentFile(fileVersion.getBackupFile().getSourceFile(), numSourceBytes);
    }

    @Override
    public void trackRestoreData(BackupData backupData) {
        localRestoreStats.restoreBackupData(backupData);
        long numSourceBytes = backupData.getSourceLength();
        // Adds the data's source length to the counter that the rates are computed from.
        ioCounter.add(numSourceBytes);
        gatherIoRate();
    }

    @Override
    protected void notifyFileRestoreDone(RestoreTodo todo) throws Exception {
        SecureFileVersion secureFileVersion = todo.getFileVersion();
        localRestoreStats.fileRestoreDone(secureFileVersion);
        // Copies the last finished file id and the running byte and file totals onto the job, so
        // the job carries the progress.
        restoreJob.setLastRestoreFileId(secureFileVersion.getFileId());
        restoreJob.setNumBytesRestored(localRestoreStats.getNumBytesRestored());
        restoreJob.setNumFilesRestored(localRestoreStats.getNumFilesRestored());
        FileVersion fileVersion = secureFileVersion.toFileVersion(restoreJob.getCipher128());
        // Directories still update stats and job but raise no FileRestoreDoneEvent.
        if (!fileVersion.isDirectory()) {
            backupSource.sendEvent(new FileRestoreDoneEvent(backupSource, fileVersion));
        }
        gatherIoRate();
    }

    @Override
    protected void notifyFileRestoreFailed(RestoreTodo todo, RestoreResult result) throws Exception {
        SecureFileVersion secureFileVersion = todo.getFileVersion();
        FileVersion fileVersion = secureFileVersion.toFileVersion(restoreJob.getCipher128());
        // A missing result is replaced by a failed one for the file's source path, marked as an
        // unknown problem, so the stats always receive a result.
        if (result == null) {
            result = new RestoreResult(false, fileVersion.getBackupFile().getSourcePath());
            result.setProblemUnknown();
        }
        // The failure event is sent only when addProblemResult returns true.
        if (localRestoreStats.addProblemResult(result)) {
            backupSource.sendEvent(new FileRestoreFailedEvent(backupSource, fileVersion));
        }
        gatherIoRate();
    }

    private void gatherIoRate() {
        long now = System.currentTimeMillis();
        // Throttle: the rates refresh only once the scheduled time is reached, and the next
        // refresh is set 10 s later. For example, calls at 0 s, 4 s and 11 s refresh only at 0 s
        // and 11 s.
        if (now >= nextIoCheck) {
            nextIoCheck = now + 10 * 1000;
            double ioRate = ioCounter.getRate();
            double ioAvgRate = ioCounter.getAverageRate();
            // The average rate goes into both the send and the receive field; the current rate is
            // used only in the log line.
            localRestoreStats.setSendRateInBytesPerSec(ioAvgRate);
            localRestoreStats.setReceiveRateInBytesPerSec(ioAvgRate);
            ioCheckCount++;
            if (ioCheckCount >= 6) {
                if (log.isLoggable(Level.FINE)) {
                    log.fine("LOCAL RESTORE IO:: " + backupSource.getIdPair() + " io(cur:avg)=" + ioRate + ":"
                            + ioAvgRate);
                }
                ioCheckCount = 0;
            }
        }
    }

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("LocalRestoreQueue@").append(hashCode());
        buffer.append("[ ");
        buffer.append(super.toString());
        buffer.append("]");
        return buffer.toString();
    }

}
