/*
 * Runs a restore on a background worker thread: start() sets the running flag, calls
 * restoreStarted and starts a RestoreWorker, whose single pass walks the job's restore groups. For
 * each group it finds the closest version of each top-level file at the group's timestamp and
 * recurses depth-first into children, passing each chosen version to restoreFile. restoreFile
 * builds a RestoreTodo and hands it to the subclass hooks for start, processing and done or failed
 * notification. Through checkRunning, the running flag and isOk() are tested at every group and
 * every file visited, so clearing the flag in stop() ends the walk with QueueNotRunningException.
 * restoreStopped runs once when the walk ends, whether it completed, was stopped or failed.
 */
package com.renrilin.backup.restore;

import com.renrilin.backup.BackupSource;
import com.renrilin.backup.exception.QueueNotRunningException;
import com.renrilin.backup.handler.BackupHandlerEnv;
import com.renrilin.backup.handler.BackupHandlerFactory;
import com.renrilin.backup.handler.IBackupHandler;
import com.renrilin.backup.manifest.FileHistory;
import com.renrilin.backup.manifest.FileManifest;
import com.renrilin.backup.manifest.ManifestManager;
import com.renrilin.backup.manifest.SecureBackupFile;
import com.renrilin.backup.manifest.SecureFileVersion;
import com.renrilin.backup.manifest.SecureFileVersionSet;
import com.renrilin.backup.manifest.Version;
import com.renrilin.backup.manifest.VersionData;
import com.renrilin.backup.manifest.VersionHistory;
import com.renrilin.backup.save.BackupData;
import com.renrilin.io.Control;
import com.renrilin.io.ControlException;
import com.renrilin.io.path.FileId;
import com.renrilin.lang.Bool;
import com.renrilin.lang.ThreadUtils;
import com.renrilin.utils.AWorker;
import com.renrilin.utils.Stopwatch;
import com.renrilin.utils.Throttler;

import java.util.Collection;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class RestoreQueue {
    private static final Logger log = Logger.getLogger(RestoreQueue.class.getName());
    protected final BackupSource backupSource;
    protected final BackupHandlerEnv env;
    private boolean queueRunning;
    private final RestoreWorker worker;
    private int numRestored;
    protected final RestoreJob restoreJob;
    /**
     * True while resuming an interrupted job: restoreFile skips files until it meets the job's
     * last restored file id.
     */
    private boolean resume;
    private final Throttler.ThrottlerInstance throttlerInstance;

    public RestoreQueue(BackupSource backupSource, ManifestManager manifestManager, RestoreJob job) {

        this.backupSource = backupSource;
        this.env = new BackupHandlerEnv(backupSource, manifestManager);
        // Gives the handler environment a reference back to this queue.
        this.env.restoreQueue = this;
        this.restoreJob = job;

        this.throttlerInstance = backupSource.getThrottlerInstance();

        // A recorded last file id means an earlier run got part way, so this run starts in resume
        // mode.
        if (this.restoreJob.getLastRestoreFileId() != null) {
            this.resume = true;
        }

        // Built last because the worker's name reads backupSource, which must already be assigned.
        this.worker = new RestoreWorker();
    }

    public RestoreJob getRestoreJob() {
        return this.restoreJob;
    }

    protected abstract boolean isOk();

    /**
     * @return true if files are being restored
     */
    public boolean isQueueRunning() {
        return this.queueRunning;
    }

    /**
     * Sets the flag before starting the worker so the worker's first checkRunning passes; a second
     * call while running only logs. Exceptions from restoreStarted or the worker start go to kill.
     */
    public void start() {
        if (finer()) logEnter("start", "queueRunning=" + this.queueRunning + ", isOk=" + isOk());
        try {
            if (!this.queueRunning) {
                log.info(msg("Starting restore queue."));
                this.queueRunning = true;
                restoreStarted(this.restoreJob);
                this.worker.start(true);
            } else {
                log.info(msg("RestoreQueue is already running."));
            }
        } catch (final Exception e) {
            kill("Exception starting restore queue...killing restore & closing session! ", e);
        }
    }

    /**
     * Stopping is cooperative: clearing the flag makes the worker's next checkRunning throw. The
     * environment is closed after waiting, whether or not the worker has reported stopped by then;
     * a call while not running does nothing.
     */
    public void stop(long waitTime) {
        if (finer()) logEnter("stop", "queueRunning=" + this.queueRunning);
        if (this.queueRunning) {
            log.info(msg("Stopping restore queue. waitTime=" + waitTime));
            this.queueRunning = false;
            this.worker.stop(); // tells the worker to stop, is asynchronous
            waitForStop(waitTime);
            this.env.close(); // close the backup, close the manifests
        }
    }

    /**
     * Polls the worker every 50 ms until it stops or waitTime ms pass; for example, waitTime 120
     * allows about three delays. Zero or negative waitTime returns at once.
     */
    private void waitForStop(long waitTime) {
        if (waitTime > 0) {
            long start = System.currentTimeMillis();
            long waited = 0;
            while (!this.worker.isStopped() && (waited = (System.currentTimeMillis() - start)) < waitTime) {
                ThreadUtils.delay(50);
            }
            if (finer()) log.finer("...waited=" + waited);
        }
    }

    /**
     * Here it only logs the message and exception at WARNING; it does not clear the running flag.
     */
    protected void kill(String msg, Throwable e) {
        log.log(Level.WARNING, msg(msg + ", " + e), e);
    }

    /**
     * Traverse the manifest and restore the files.
     */
    private void restoreFiles() {
        // Counter restarts at each pass; it feeds the progress log and toString.
        this.numRestored = 0;
        log.info(msg("Restoring files."));
        Stopwatch st = new Stopwatch();
        boolean completed = false;
        boolean error = false;
        try {
            SecureRestoreJob secureJob;
            // A plain job is wrapped so the group and selection queries below are available.
            if (this.restoreJob instanceof SecureRestoreJob) {
                secureJob = (SecureRestoreJob) this.restoreJob;
            } else {
                secureJob = new SecureRestoreJob(this.restoreJob);
            }
            Iterator<SecureRestoreJob.SecureRestoreGroup> iter = secureJob.getSecureRestoreGroups().iterator();
            while (iter.hasNext()) {
                // Checked once per group, and again per file inside the recursion.
                checkRunning();
                SecureRestoreJob.SecureRestoreGroup group = iter.next();
                log.info(msg("Restoring restore group=" + group));
                group.setInProgress();
                final Collection<FileId> parentFileIds = group.getTopLevelFileIds();
                if (finer()) log.finer(msg("parentFileIds=" + parentFileIds));
                for (final FileId fileId : parentFileIds) {
                    SecureFileVersion fileVersion = this.env.manifest.getClosestFileVersion(fileId, group.getTimestamp());
                    // No version near the group timestamp means the file is not part of this
                    // group's snapshot, so it is skipped.
                    if (fileVersion != null) {
                        restoreFiles(secureJob, group, fileVersion);
                    }
                }
            }
            // Reached only after every group has been walked without the queue being stopped or an
            // error.
            completed = true;
        } catch (final QueueNotRunningException e) {
            log.info(msg("Caught QueueNotRunningException " + e.getMessage()));
        } catch (final Exception e) {
            error = true;
            kill("Exception restoring files...killing restore & closing session! ", e);
        } finally {
            // Guarded separately so a failure in the hook is logged and the final timing line
            // still prints.
            try {
                restoreStopped(completed, error);
            } catch (final Exception e) {
                log.log(Level.WARNING, msg("Exception calling restoreStopped. " + e), e);
            }
            log.info(msg("Done restoring files - time(ms)=" + st.stop() + ", completed=" + completed
                + (error ? ", ERROR" : "")));
        }
    }

    /**
     * Restores one file version and then its children. Both selection checks return before the
     * recursion, so a file unselected here, or selected in another group, skips its whole subtree
     * in this group.
     */
    private void restoreFiles(SecureRestoreJob secureJob, SecureRestoreJob.SecureRestoreGroup group,
        SecureFileVersion fileVersion) throws QueueNotRunningException, Exception {

        checkRunning();
        FileId fileId = fileVersion.getFileId();
        SecureBackupFile backupFile = fileVersion.getBackupFile();

        if (group.isNotSelected(fileId)) return;

        if (secureJob.isSelectedInAnotherGroup(fileId)) return;

        // check for all versions, but not for directories
        if (backupFile.isDirectory() || !secureJob.isAllVersions()) {
            // Directories, and any file when the job does not want every version, restore only
            // this one version; if it is deleted, the closest non-deleted version is used instead,
            // but only when deleted files are included.
            if (!fileVersion.getVersion().isDeleted()) {
                // easy case, just restore the file
                restoreFile(fileVersion);
            } else {
                if (secureJob.isIncludeDeleted()) {

                    try {
                        VersionHistory vh = this.env.manifest.getFileManifest().getVersionHistory(fileId);
                        // A missing version history is treated the same as having no non-deleted
                        // version.
                        Version version = (vh != null ? vh.getClosestNonDeletedVersion(fileVersion.getTimestamp())
                                                     : null);
                        if (version != null) {
                            log.finer("Restore: Restoring older non-deleted version=" + version);
                            restoreFile(new SecureFileVersion(backupFile, version));
                        } else {
                            log.info("Restore: Unabled to find an older non-deleted version for fileVersion=" + fileVersion);
                        }
                    } catch (final FileManifest.FileManifestEntryRemovedException e) {
                        // file history does not exist, ignore it, could of been bad fmf entry that was deleted
                        log.warning("Restore: Bad FMF entry was removed while restoring files, ignoring - fileId=" + fileId);
                    }

                } else if (log.isLoggable(Level.FINER)) {
                    log.finer("Skipping deleted version while restoring fileVersion=" + fileVersion);
                }
            }
        } else {
            // All-versions mode: each non-deleted version goes through restoreFile on its own, so
            // a file with three versions, one deleted, makes two restoreFile calls.
            Collection<Version> versions = this.env.manifest.getVersions(backupFile.getFileId());
            if (versions != null && versions.size() > 0) {
                for (Version version : versions) {
                    if (!version.isDeleted()) {
                        restoreFile(new SecureFileVersion(backupFile, version));
                    } else {
                        log.finer("Skipping deleted version when restoring all versions for fileVersion=" + fileVersion);
                    }
                }
            }
        }
        // Recurse using each file's children as new top levels files being restored
        SecureFileVersionSet fileVersionSet = this.env.manifest.getChildrenFileVersions(fileId,
            group.getTimestamp(), restoreJob.isIncludeDeleted());
        // Children are looked up at the group timestamp, so the recursion restores the subtree as
        // it stood then, parents before children.
        if (fileVersionSet != null) {
            for (SecureFileVersion child : fileVersionSet.getFileVersions()) {
                restoreFiles(secureJob, group, child);
            }
        }
    }

    /**
     * Looks up the version data and handler for one version, then runs the subclass hooks in
     * order: started, process, then done or failed.
     */
    private void restoreFile(SecureFileVersion fileVersion) throws QueueNotRunningException, Exception {

        FileId fileId = fileVersion.getFileId();
        // While resuming, files are neither restored nor counted; the file matching the last id is
        // also skipped, so restoring resumes with the file after it.
        if (this.resume) {
            // if we are resuming, then we skip files until we find the right one...
            if (fileId.equals(this.restoreJob.getLastRestoreFileId())) {
                this.resume = false;
                log.info(msg("Found resume point - " + fileVersion.getFileId()));
            }
        } else {
            Version version = fileVersion.getVersion();
            FileHistory fileHistory = this.env.manifest.getFileManifest().getFileHistory(fileId);
            VersionData versionData = fileHistory.getVersionData(version.getTimestamp());
            // Missing version data throws, which ends the whole walk in restoreFiles with error
            // set.
            if (versionData == null) {
                throw new Exception("Missing version data during restore! - " + this);
            } else {
                IBackupHandler handler = BackupHandlerFactory.getHandlerInstanceById(versionData.getHandlerId());
                RestoreTodo todo = new RestoreTodo(fileVersion, handler, fileHistory);
                this.notifyFileRestoreStarted(todo);
                RestoreResult result = processRestoreTodo(todo);
                // A null result counts as a failure.
                if (result == null || !result.isOk()) {
                    this.notifyFileRestoreFailed(todo, result);
                } else {
                    this.notifyFileRestoreDone(todo);
                }
                // Failed files are counted too; every 1000th file writes a progress line.
                ++this.numRestored;
                if (this.numRestored % 1000 == 0) {
                    log.info(msg("...restoring files - numRestored=" + this.numRestored));
                }
            }
        }
    }

    /**
     * Called once before restoring files; notifies any trackers.
     */
    protected abstract void restoreStarted(RestoreJob job) throws Exception;

    /**
     * Called once after restoring files; notifies any trackers.
     */
    protected abstract void restoreStopped(boolean completed, boolean error) throws Exception;

    /**
     * notify all trackers that the file is about to be restored
     */
    protected abstract void notifyFileRestoreStarted(RestoreTodo todo) throws Exception;

    /**
     * Called during the restore process with backup data; notifies any trackers.
     */
    public abstract void trackRestoreData(BackupData backupData);

    /**
     * notify all trackers that a file has completed its restore
     */
    protected abstract void notifyFileRestoreDone(RestoreTodo todo) throws Exception;

    /**
     * notify all trackers that a file has been failed restore
     */
    protected abstract void notifyFileRestoreFailed(RestoreTodo todo, RestoreResult result) throws Exception;

    /**
     * Restore the file.
     * 
     * @return the result of the restore, or null
     */
    protected abstract RestoreResult processRestoreTodo(RestoreTodo todo) throws Exception;

    /**
     * Appended by msg to every log message, so each line carries the source, state, count and job.
     */
    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append(this.backupSource.getIdPair());
        buffer.append(", queueRunning=").append(Bool.toChar(this.queueRunning));
        buffer.append(", numRestored=").append(this.numRestored);
        buffer.append(", ").append(this.restoreJob);
        return buffer.toString();
    }

    /**
     * One-shot worker: doWork runs the whole walk once, then stops the worker itself.
     */
    private class RestoreWorker extends AWorker {

        public RestoreWorker() {
            super("RstWrk-" + RestoreQueue.this.backupSource.getIdPair());
        }

        @Override
        protected void doWork() throws Exception {
            restoreFiles();
            stop(); // stop worker, restore is done
        }

        @Override
        protected boolean handleException(Throwable e) {
            kill("Caught unexpected exception restoring files...killing restore & closing session!", e);
            return false;
        }
    }

    protected String msg(String msg) {
        return msg + "; " + this;
    }

    protected static boolean fine() {
        return log.isLoggable(Level.FINE);
    }

    protected static boolean finer() {
        return log.isLoggable(Level.FINER);
    }

    private void logEnter(String method, Object obj) {
        log.entering("RestoreQueue", method, this.backupSource.getIdPair() + ": " + obj);
    }

    /**
     * Order matters: the running flag is tested before isOk(), and throttling is applied only when
     * both pass. Used at each group and each file, and through RestoreControl.
     */
    private void checkRunning() throws QueueNotRunningException {
        if (!this.queueRunning) throw new QueueNotRunningException("NOT RUNNING");
        if (!isOk()) throw new QueueNotRunningException("NOT OK");
        this.throttlerInstance.throttle();
    }

    /**
     * Exposes checkRunning as a Control, so code that receives one can abort the restore once the
     * queue stops or isOk() fails.
     */
    protected class RestoreControl implements Control {
        public void check() throws ControlException {
            checkRunning();
        }
    }

}
