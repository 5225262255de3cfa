/*
 * Drives the source side of one backup destination: it wires session messages to a receiver and a
 * sync handler, starts and stops the backup queue, and keeps the local copy of the destination's
 * manifest in step. A validation round runs validateManifest, which counts the request in
 * validations, then validateManifestResult, which acts only on the answer to the last request and
 * either marks the copy validated or opens the sync handler to sync or replace it. Related-source
 * path files are built from batches the destination sends and read by callers waiting on the
 * relatedPathsFiles monitor. Restores pass through startRestore, restoreStarted,
 * fileRestoreStarted, restoreBackupData, fileRestoreFinished and restoreStopped under this
 * object's monitor, and most state changes wake the selector.
 */
package com.renrilin.backup;

import com.renrilin.backup.event.backup.BackupCompletedEvent;
import com.renrilin.backup.event.backup.BackupStartedEvent;
import com.renrilin.backup.event.backup.BackupStoppedEvent;
import com.renrilin.backup.event.restore.FileRestoreDoneEvent;
import com.renrilin.backup.event.restore.FileRestoreFailedEvent;
import com.renrilin.backup.event.restore.RestoreStartedEvent;
import com.renrilin.backup.event.restore.RestoreStoppedEvent;
import com.renrilin.backup.handler.BackupHandlerEnv;
import com.renrilin.backup.handler.BackupHandlerFactory;
import com.renrilin.backup.handler.IBackupHandler;
import com.renrilin.backup.identity.BackupSourceIdentityProperties;
import com.renrilin.backup.manifest.BackupArchiveProperties;
import com.renrilin.backup.manifest.FileVersion;
import com.renrilin.backup.manifest.IArchiveFileNames;
import com.renrilin.backup.manifest.ISourceBlockManifest;
import com.renrilin.backup.manifest.Manifest;
import com.renrilin.backup.manifest.ManifestManager;
import com.renrilin.backup.manifest.SecureBackupFile;
import com.renrilin.backup.manifest.SecureBackupFilePaths;
import com.renrilin.backup.manifest.SecureFileVersion;
import com.renrilin.backup.manifest.maintenance.ArchiveMaintenanceStats;
import com.renrilin.backup.message.BackupReadyCheckMessage;
import com.renrilin.backup.message.BackupTargetMessageReceiver;
import com.renrilin.backup.message.IBackupTargetMessage;
import com.renrilin.backup.message.backup.BackupUsageStatsMessage;
import com.renrilin.backup.message.manifest.ClearManifestMessage;
import com.renrilin.backup.message.manifest.GetRelatedPathsMessage;
import com.renrilin.backup.message.manifest.MaintainArchiveMessage;
import com.renrilin.backup.message.manifest.MigrateManifestMessage;
import com.renrilin.backup.message.manifest.ValidateManifestMessage;
import com.renrilin.backup.message.manifest.sync.IBackupTargetSyncMessage;
import com.renrilin.backup.message.restore.StartRestoreMessage;
import com.renrilin.backup.restore.RestoreJob;
import com.renrilin.backup.restore.RestoreMetadata;
import com.renrilin.backup.restore.RestoreResult;
import com.renrilin.backup.restore.RestoreStats;
import com.renrilin.backup.restore.SecureRestoreJob;
import com.renrilin.backup.save.BackupData;
import com.renrilin.backup.save.BackupQueue;
import com.renrilin.backup.save.BackupStats;
import com.renrilin.backup.save.BackupUsageStats;
import com.renrilin.backup.save.FileTodoSet;
import com.renrilin.crypto.CryptoException;
import com.renrilin.crypto.MD5Value;
import com.renrilin.exception.DebugException;
import com.renrilin.messaging.MessageException;
import com.renrilin.messaging.MessageReceiverProxy;
import com.renrilin.messaging.Session;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Source side of a backup destination: the queue that backs up to it, the source's copy (cache) of
 * the destination's manifest, its validation and sync, and restores coming back from it.
 */
public class BackupTarget extends BackupEntity {

    private static final Logger log = Logger.getLogger(BackupTarget.class.getName());

    /**
     * Longest wait in ms for the paths of a related source that the destination sends.
     */
    private static final long RELATED_PATHS_WAIT = 60000L;

    /**
     * Created in the constructor with this target as its owner and closed only in closeEntity.
     */
    private final BackupQueue backupQueue;
    /**
     * Starts true so a new target validates before it backs up. connect, reset, revalidateManifest
     * and failed validation steps set it to true again, and isAvailable reports a target that
     * needs validation as unavailable for backup.
     */
    private boolean validationNeeded = true;
    /**
     * The local copy's transaction log was empty when last validated: a cleared log has no transaction to sync
     * from, so the destination's manifest replaces the copy.
     */
    private boolean txLogEmpty;
    /**
     * Validation requests sent in this session and not answered yet: only the answer to the last one is acted on.
     */
    private final AtomicInteger validations = new AtomicInteger();
    /**
     * Volatile so a value set by closeSession, closeEntity or connect is seen by threads that read
     * it through isSelected and isAvailable.
     */
    private volatile boolean closing;

    /**
     * The restore fields are guarded by this object's monitor. restoreHandler, restoreEnv and
     * restoreFileVersion describe the one file being restored and are cleared together by
     * closeRestoreHandler.
     */
    private RestoreJob restoreJob;
    private RestoreStats restoreStats;
    private IBackupHandler restoreHandler;
    private BackupHandlerEnv restoreEnv;
    private SecureFileVersion restoreFileVersion;

    /**
     * Open path files keyed by related source id. The map is also the lock that guards
     * relatedPathsAsked and the monitor that getRelatedPathsFile waits on.
     */
    private final Map<Long, SecureBackupFilePaths> relatedPathsFiles = new HashMap<Long, SecureBackupFilePaths>();
    /**
     * Source ids whose paths were requested and whose last batch has not come yet, so
     * getRelatedPathsFile does not ask twice.
     */
    private final Set<Long> relatedPathsAsked = new HashSet<Long>();

    BackupTarget(BackupEntityContext context, boolean isUsingForBackup) {
        super(context, isUsingForBackup);
        this.backupQueue = new BackupQueue(this);
    }

    @Override
    public boolean isBackupTarget() {
        return true;
    }

    public BackupQueue getBackupQueue() {
        return backupQueue;
    }

    /**
     * @return true when the destination is a hosted one
     */
    public boolean isHosted() {
        return getTarget().isHosted();
    }

    // ---------------------------------------------------------------------------------------------
    // Session
    // ---------------------------------------------------------------------------------------------

    @Override
    void connect(Session session) {
        super.connect(session);
        // Clears the flag left set by closeEntity, so a reconnected target can be selected again.
        closing = false;
        session.setMessageReceiver(new MessageReceiverProxy(new BackupTargetMessageReceiver(this)),
                IBackupTargetMessage.class);
        session.setMessageReceiver(new MessageReceiverProxy(getSyncHandler()), IBackupTargetSyncMessage.class);
        // Restarts the request count, so an answer to a request from the previous session cannot
        // match the count in this one.
        validations.set(0);
        setValidationNeeded(true);
    }

    @Override
    protected void reset() {
        // Stops the queue before the session state is torn down, so nothing is sent during the
        // teardown.
        stop(BackupStopCode.DISCONNECT);
        setValidationNeeded(true);
        synchronized (this) {
            // A restore running when the session drops ends as neither completed nor failed. It
            // passes the job's own session timestamp so restoreStopped does not ignore it. A
            // restore that was only requested is unselected so startRestore can request it again.
            if (restoreStats != null && restoreStats.isRestoring() && restoreJob != null) {
                restoreStopped(false, false, restoreJob.getSessionTimestamp());
            }
            if (restoreStats != null) {
                restoreStats.setSelectedForRestore(false);
            }
        }
        synchronized (relatedPathsFiles) {
            // Only pending requests are forgotten, so the next session asks again. Files already
            // built stay open in the map.
            relatedPathsAsked.clear();
        }
        super.reset();
    }

    @Override
    public void closeSession() {
        // Set only while super.closeSession runs; the finally block clears it even when that call
        // throws.
        closing = true;
        try {
            super.closeSession();
        }
        finally {
            closing = false;
        }
    }

    @Override
    public void closeEntity() {
        // Unlike closeSession, this leaves closing set. The backup is stopped before its queue is
        // closed.
        closing = true;
        stop(BackupStopCode.CLOSED);
        backupQueue.close();
        closeRelatedPathsFiles();
        super.closeEntity();
    }

    /**
     * @return true while the session is being closed
     */
    public boolean isClosing() {
        return closing;
    }

    /**
     * @return true while the destination can take the backup: used, connected, authorized, ready
     */
    public boolean isSelected() {
        return isUsingForBackup() && isAuthorized() && isBackupReady() && !isClosing();
    }

    /**
     * @param forRestore a restore needs only a connected, authorized destination
     * @param b receives the reason when the destination is not available
     */
    public boolean isAvailable(StringBuilder b, boolean forRestore) {
        // Checks run in order and only the first failing one is reported. A restore skips the
        // readiness and validation checks. Example: connected, authorized and ready but with
        // validationNeeded true gives "validating" and false.
        String reason = null;
        if (isClosing()) {
            reason = "closing";
        }
        else if (!isConnected()) {
            reason = "not connected";
        }
        else if (!isAuthorized()) {
            reason = "not authorized";
        }
        else if (!forRestore) {
            if (!isBackupReady()) {
                reason = "not ready, " + getStats().getBackupNotReadyCode();
            }
            else if (isValidating() || isValidationNeeded()) {
                reason = "validating";
            }
        }
        if (reason != null) {
            if (b != null) b.append("    NOT AVAILABLE (").append(reason).append(") - target=").append(getTargetId())
                    .append("\n");
            return false;
        }
        return true;
    }

    /**
     * Orders destinations by how close they are: the same computer or process, then the same
     * site, then the rest.
     *
     * @return less than 0 when this one is closer than the other
     */
    public int compareDistance(BackupTarget other) {
        // Cannot overflow, since distances range from 0 to 3. Example: a site-local target (1)
        // against a hosted one (3) gives -2, so this one sorts first.
        return distance() - other.distance();
    }

    private int distance() {
        // The site-local check comes before the hosted check, so a hosted target that is
        // site-local gets 1, not 3.
        if (isSameIdentity() || isDirect()) {
            return 0;
        }
        if (isSiteLocal()) {
            return 1;
        }
        return isHosted() ? 3 : 2;
    }

    // ---------------------------------------------------------------------------------------------
    // Backup
    // ---------------------------------------------------------------------------------------------

    public void startBackup() {
        // A target that is not selected is skipped quietly. Any failure while starting ends the
        // session through logAndClose.
        if (!isSelected()) {
            log.fine(msg("startBackup(): not selected, not starting"));
            return;
        }
        try {
            backupQueue.startBackup();
        }
        catch (Throwable e) {
            logAndClose("Exception starting backup!", e);
        }
    }

    public void stopBackup(BackupStopCode stopCode) {
        backupQueue.stopBackup(stopCode);
    }

    /**
     * Stops the backup to this destination; nothing is sent while it is stopped.
     */
    public void stop(BackupStopCode stopCode) {
        stopBackup(stopCode);
    }

    @Override
    public void backupStarted() {
        super.backupStarted();
        // The event carries the remaining file and byte counts at the moment the backup starts.
        sendEvent(new BackupStartedEvent(this, getStats().getNumRemainingFilesToBackup(),
                getStats().getNumRemainingSourceBytes()));
    }

    @Override
    public void backupStopped(BackupStopCode stopCode) {
        super.backupStopped(stopCode);
        // Reports the files still waiting for retry, then wakes the selector so it can act on the
        // stop.
        sendEvent(new BackupStoppedEvent(this, stopCode, backupQueue.getRetryFiles()));
        wakeupSelector(WakeupCode.BackupStopped);
    }

    @Override
    public void backupCompleted() {
        super.backupCompleted();
        // No properties means no archive properties are loaded; the completion time is then not
        // recorded. Otherwise store() persists it.
        BackupArchiveProperties props = getManifestMgr().getPropertiesWithoutInitializing();
        if (props != null) {
            props.setLastCompletedBackupTimestamp(System.currentTimeMillis());
            props.store();
        }
        sendEvent(new BackupCompletedEvent(this, backupQueue.getRetryFiles()));
        wakeupSelector(WakeupCode.BackupCompleted);
    }

    @Override
    public void backupReady(BackupNotReadyCode notReadyCode) {
        log.info(msg("Destination ready"));
        super.backupReady(notReadyCode);
        wakeupSelector(WakeupCode.BackupReady);
    }

    /**
     * The destination can't take the backup. An archive of an older manifest version is migrated there when its
     * source asks (BackupSource.migrateManifest).
     */
    @Override
    public void backupNotReady(BackupNotReadyCode notReadyCode) {
        log.info(msg("Destination not ready - notReadyCode=" + notReadyCode));
        super.backupNotReady(notReadyCode);
        // The queue stops before any migration request, so the backup does not continue against an
        // archive that cannot take it.
        stopBackup(BackupStopCode.TARGET_NOT_READY);
        // Only a migration-needed code triggers a request. A failed send ends the session, and the
        // selector is woken for every code.
        if (notReadyCode == BackupNotReadyCode.MANIFEST_MIGRATION_NEEDED) {
            try {
                sendMessage(new MigrateManifestMessage());
            }
            catch (Throwable e) {
                logAndClose("Exception requesting manifest migration!", e);
            }
        }
        wakeupSelector(WakeupCode.BackupNotReady);
    }

    /**
     * Tells the destination, while authorized, whether this side sees it ready; where it disagrees it sends its
     * state again. A destination that hears no such check for a day closes the session.
     */
    @Override
    public void performPeriodicCheck() {
        if (isAuthorized()) {
            try {
                // Sends this side's current not-ready code. A failed send is only logged at fine
                // level and, unlike the other requests here, does not close the session.
                sendMessage(new BackupReadyCheckMessage(getStats().getBackupNotReadyCode()));
            }
            catch (Throwable e) {
                log.fine(msg("Problem sending backup ready check, " + e));
            }
        }
        super.performPeriodicCheck();
    }

    @Override
    public boolean setOutOfSpace(com.renrilin.backup.manifest.OutOfSpaceStats outOfSpaceStats) {
        boolean changed = super.setOutOfSpace(outOfSpaceStats);
        // Any non-null stats stop the backup on every call, even when nothing changed. The
        // selector is woken only when super reports a change.
        if (outOfSpaceStats != null) {
            stopBackup(BackupStopCode.TARGET_OUT_OF_SPACE);
        }
        if (changed) {
            wakeupSelector(WakeupCode.OutOfSpace);
        }
        return changed;
    }

    public void clearFileTodos() {
        stopBackup(BackupStopCode.CLEAR_FILE_TODOS);
        backupQueue.clearFileTodos();
    }

    public void copyFileTodoSet(FileTodoSet fileTodoSet) throws IOException {
        backupQueue.copyFileTodoSet(fileTodoSet);
    }

    /**
     * Schedules the file to be backed up again, e.g. after the destination lost a version of it.
     */
    public void addForRetry(SecureBackupFile secureBackupFile) throws CryptoException {
        BackupManager bm = (BackupManager) getBackupManager();
        // The secure file is decrypted with the 128-bit cipher to recover its source path. The
        // retry is registered together with whether this destination is hosted.
        File sourceFile = secureBackupFile.toBackupFile(bm.getCipher128()).getSourceFile();
        bm.getBackupPathsManager().addRetry(sourceFile, isHosted());
    }

    /**
     * Sends the backup progress to the destination (and, through it, to the authority).
     */
    public void sendBackupUsageStats(boolean sendToAuthority, boolean backupActivity) {
        // Does nothing without a connection. A failed send is only logged at fine level.
        if (!isConnected()) {
            return;
        }
        try {
            BackupUsageStats usage = new BackupUsageStats(getStats(), backupActivity);
            sendMessage(new BackupUsageStatsMessage(usage));
        }
        catch (Throwable e) {
            log.fine(msg("Problem sending usage stats, sendToAuthority=" + sendToAuthority + ", " + e));
        }
    }

    /**
     * Takes the stats of the destination's archive that it sent over.
     */
    public void setRemoteBackupStats(BackupStats remoteStats) {
        // A null report is ignored. The remote manifest size goes into the stats and, when the
        // properties are client properties, into them as well.
        if (remoteStats == null) {
            return;
        }
        BackupStats stats = getStats();
        stats.setRemoteManifestSize(remoteStats.getManifestSize());
        stats.setOutOfSpace(remoteStats.getOutOfSpace());
        BackupArchiveProperties props = getManifestMgr().getPropertiesWithoutInitializing();
        if (props instanceof com.renrilin.backup.manifest.BackupClientProperties) {
            ((com.renrilin.backup.manifest.BackupClientProperties) props).setRemoteManifestSize(
                    remoteStats.getManifestSize());
        }
    }

    public ArchiveMaintenanceStats getCacheMaintenanceStats() {
        return getStats().getCacheMaintenanceStats();
    }

    public void setCacheMaintenanceStats(ArchiveMaintenanceStats stats) {
        getStats().setCacheMaintenanceStats(stats);
    }

    /**
     * Asks the destination to maintain its archive.
     */
    public void maintainArchive(boolean required) {
        try {
            // A failed request ends the session.
            sendMessage(new MaintainArchiveMessage(required));
        }
        catch (Throwable e) {
            logAndClose("Exception requesting archive maintenance!", e);
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Validation and sync of the local copy of the destination's manifest
    // ---------------------------------------------------------------------------------------------

    public boolean isValidationNeeded() {
        return validationNeeded;
    }

    public void setValidationNeeded(boolean validationNeeded) {
        this.validationNeeded = validationNeeded;
    }

    /**
     * Makes the selector validate the manifest again.
     */
    public void revalidateManifest() {
        log.info(msg("Revalidating manifest"));
        // Clearing validating makes the selector see a target that needs validation rather than
        // one in the middle of it.
        setValidating(false);
        setValidationNeeded(true);
        wakeupSelector(WakeupCode.ValidationDone);
    }

    /**
     * Sends the state of the local copy (transaction log checksum, last block number, properties
     * checksum, backup paths time) so the destination can compare it with its archive.
     */
    public void validateManifest() {
        ManifestManager mgr = getManifestMgr();
        Manifest manifest = mgr.openManifest();
        // An uninitialized manifest sends nothing and leaves both flags unchanged, so the selector
        // may try again.
        if (manifest == null) {
            log.info(msg("validateManifest(): manifest not initialized"));
            return;
        }
        try {
            // The flags are set before the send, so isAvailable reports "validating" and the
            // selector does not start a second round.
            setValidating(true);
            setValidationNeeded(false);
            setValidateTime();
            ISourceBlockManifest bmf = manifest.getSourceBlockManifest();
            bmf.resetBlockNumber();
            long lastBlockNum = bmf.getLastBlockNum();
            MD5Value txLogChecksum = manifest.getTxLog().getChecksum();
            // Remembered for validateManifestResult, which replaces the copy instead of syncing
            // when the transaction log was empty and no longer matches.
            txLogEmpty = manifest.getTxLog().getNumRecords() == 0;
            BackupSourceIdentityProperties props = getBackupManager().getBackupSourceIdentityProperties(getTargetId());
            // Without identity properties for this destination, a checksum built from
            // MD5Value.NULL is sent.
            MD5Value propertiesChecksum = props != null ? props.getChecksum() : new MD5Value(MD5Value.NULL);
            long pathsLastModified = getBackupManager().getConfig().backupPaths.lastModified.getValue();
            log.info(msg("SYNC:: Sending validate manifest - lastBlockNum=" + lastBlockNum + ", txLogChecksum="
                    + txLogChecksum));
            // Counted before the send, so an answer that arrives quickly on another thread still
            // finds its request counted.
            validations.incrementAndGet();
            sendMessage(new ValidateManifestMessage(txLogChecksum, lastBlockNum, propertiesChecksum, pathsLastModified,
                    isUsingForBackup()));
        }
        catch (Throwable e) {
            // Restores the flags so a later selector pass validates again, then closes the session
            // with a manifest check.
            setValidating(false);
            setValidationNeeded(true);
            logAndCloseWithManifestCheck("Exception validating manifest!", e);
        }
        finally {
            // The manifest is closed after both success and failure. The early return above
            // happens before it was opened.
            mgr.closeManifest(manifest);
        }
    }

    /**
     * The destination's answer to validateManifest: either all parts match, or the sync of the
     * parts that differ starts (or the whole copy is replaced).
     */
    public void validateManifestResult(boolean txValid, boolean bmfValid, boolean propsValid, boolean pathsValid,
            long lastBlockNum, long timestamp, boolean replace, boolean cancel) {
        log.info(msg("SYNC:: Validate result - txValid=" + txValid + ", bmfValid=" + bmfValid + ", propsValid="
                + propsValid + ", pathsValid=" + pathsValid + ", lastBlockNum=" + lastBlockNum + ", replace=" + replace
                + ", cancel=" + cancel));
        // a result while no request awaits one (a destination's ask to validate again that crossed this side's own
        // request) or for an older request: its sync would be refused, and during a backup it would replace the copy
        if (validations.getAndUpdate(n -> Math.max(n - 1, 0)) != 1) {
            log.info(msg("SYNC:: Validate result ignored, it answers no request or an older one"));
            return;
        }
        try {
            // A cancelled round leaves the copy as it is and marks it as needing validation again.
            if (cancel) {
                setValidating(false);
                setValidationNeeded(true);
                return;
            }
            // When every part matches, the copy is stamped with the destination's timestamp, any
            // open sync handler is closed, and the selector is woken.
            if (txValid && bmfValid && propsValid && pathsValid && !replace) {
                Manifest manifest = getManifestMgr().openManifest();
                if (manifest != null) {
                    try {
                        manifest.manifestValidated(timestamp);
                    }
                    finally {
                        getManifestMgr().closeManifest(manifest);
                    }
                }
                closeSyncHandler();
                setValidating(false);
                setValidationNeeded(false);
                wakeupSelector(WakeupCode.ValidationDone);
                return;
            }
            // Otherwise the sync handler is told which parts are valid and the destination's last
            // block number before it starts.
            getSyncHandler().open(timestamp, txValid, bmfValid, propsValid, pathsValid);
            getSyncHandler().setServerLastBlockNum(lastBlockNum);
            // && binds before ||: the copy is replaced when the destination asks for it, or when
            // the transaction log differs and the local log was empty. Example: txValid false with
            // 0 records replaces; txValid false with records, or txValid true with bmfValid false,
            // syncs.
            if (replace || !txValid && txLogEmpty) {
                getSyncHandler().replaceManifest();
            }
            else {
                getSyncHandler().syncManifest();
            }
        }
        catch (Throwable e) {
            // As in validateManifest, the flags are restored and the session is closed with a
            // manifest check.
            setValidating(false);
            setValidationNeeded(true);
            logAndCloseWithManifestCheck("SYNC:: Exception handling validate result!", e);
        }
    }

    /**
     * Asks the destination to clear its archive; its answer (clearManifestResult) clears the local copy.
     */
    @Override
    public void clearManifest() {
        try {
            log.warning(msg("Asking the destination to clear its archive"));
            // A failed request ends the session. The local copy is untouched until an answer
            // comes.
            sendMessage(new ClearManifestMessage());
        }
        catch (Throwable e) {
            logAndClose("Exception requesting manifest clear!", e);
        }
    }

    /**
     * The destination's answer to a request to clear its archive, or its news that it cleared it. A cleared archive
     * holds none of the files, so a new scan backs them all up again.
     */
    public void clearManifestResult(boolean ok) {
        log.info(msg("Clear manifest result ok=" + ok));
        // The local copy is cleared and the paths are rescanned only on success. Revalidation
        // follows either way.
        if (ok) {
            getManifestMgr().clear();
            ((BackupManager) getBackupManager()).getBackupPathsManager().rescan();
        }
        revalidateManifest();
    }

    /**
     * Stores a batch of the paths of a related source (another computer of the same user) that the
     * destination sent; the last batch completes the file.
     */
    public void buildRelatedPathsFile(long sourceId, Collection<SecureBackupFilePaths.BackupFilePathData> data,
            boolean lastBatch) {
        try {
            SecureBackupFilePaths file;
            // Lookup and creation happen under the lock, so concurrent first batches for one
            // source create a single file. A new file is opened and cleared before any batch is
            // written into it.
            synchronized (relatedPathsFiles) {
                file = relatedPathsFiles.get(sourceId);
                if (file == null) {
                    String path = getManifestMgr().getManifestPath() + File.separator
                            + IArchiveFileNames.RELATED_PATHS_PREFIX + sourceId;
                    file = new SecureBackupFilePaths(path);
                    file.open();
                    file.clear();
                    relatedPathsFiles.put(sourceId, file);
                }
            }
            // Null data is allowed, for example a last batch that carries no paths.
            if (data != null) {
                for (SecureBackupFilePaths.BackupFilePathData d : data) {
                    file.writePathData(d);
                }
            }
            if (lastBatch) {
                file.setCreatedTimestamp(System.currentTimeMillis());
                synchronized (relatedPathsFiles) {
                    // Removes the pending request and wakes every waiter in getRelatedPathsFile;
                    // each one rereads the map and checks isCurrent.
                    relatedPathsAsked.remove(sourceId);
                    relatedPathsFiles.notifyAll();
                }
                log.info(msg("Related paths file done for sourceId=" + sourceId));
            }
        }
        catch (Throwable e) {
            // The failure is only logged. If it happens before the last batch, waiters are not
            // notified and return when their wait runs out.
            DebugException d = new DebugException(msg("Exception building related paths file! sourceId=" + sourceId
                    + ", " + e), e);
            log.log(Level.WARNING, d.getMessage(), d);
        }
    }

    /**
     * The paths of a related source's files, to search them; once they are no longer current the destination is
     * asked for them again, and they are waited for.
     *
     * @return null when they did not come in time
     */
    public SecureBackupFilePaths getRelatedPathsFile(long sourceId) throws IOException, MessageException,
            InterruptedException {
        // The deadline is fixed once, so wakeups for other sources do not stretch the total wait
        // beyond RELATED_PATHS_WAIT.
        long end = System.currentTimeMillis() + RELATED_PATHS_WAIT;
        synchronized (relatedPathsFiles) {
            SecureBackupFilePaths file = relatedPathsFiles.get(sourceId);
            // A request is sent only when the file is missing or not current and no request is
            // pending. A stale file is cleared first, and the send happens while the lock is held.
            if ((file == null || !file.isCurrent()) && !relatedPathsAsked.contains(sourceId)) {
                if (file != null) {
                    file.clear();
                }
                sendMessage(new GetRelatedPathsMessage(sourceId));
                relatedPathsAsked.add(sourceId);
            }
            // Waits for the remaining time and rereads the map after each wakeup, because
            // notifyAll fires for any source. Example: a wakeup for another source after 20 s
            // leaves 40 s of waiting.
            for (long wait = end - System.currentTimeMillis(); (file == null || !file.isCurrent()) && wait > 0; wait = end
                    - System.currentTimeMillis()) {
                relatedPathsFiles.wait(wait);
                file = relatedPathsFiles.get(sourceId);
            }
            // After a timeout the id stays in relatedPathsAsked, so later calls wait without
            // asking again until the last batch arrives or reset clears it.
            return file != null && file.isCurrent() ? file : null;
        }
    }

    private void closeRelatedPathsFiles() {
        synchronized (relatedPathsFiles) {
            // Closes and forgets every file while holding the lock.
            for (SecureBackupFilePaths file : relatedPathsFiles.values()) {
                file.close();
            }
            relatedPathsFiles.clear();
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Restore from the destination
    // ---------------------------------------------------------------------------------------------

    public synchronized RestoreJob getRestoreJob() {
        return restoreJob;
    }

    /**
     * Queues a restore from this destination; the selector starts it once the destination is
     * available.
     */
    public synchronized void setRestoreJob(RestoreJob restoreJob) {
        // Setting null does not stop a running restore. Only a non-null job wakes the selector.
        this.restoreJob = restoreJob;
        if (restoreJob != null) {
            wakeupSelector(WakeupCode.QueueRestore);
        }
    }

    public synchronized RestoreStats getRestoreStats() {
        return restoreStats;
    }

    public synchronized boolean isSelectedForRestore() {
        return restoreStats != null && restoreStats.isSelectedForRestore();
    }

    /**
     * Asks the destination to start the queued restore, unless it already runs or was asked for in this session.
     */
    public synchronized void startRestore() {
        // && binds before ||: the method returns when there is no job, when a restore is running,
        // or when this same restore id is already selected.
        if (restoreJob == null || (restoreStats != null && (restoreStats.isRestoring() || restoreStats
                .isSelectedForRestore() && restoreStats.getRestoreId() == restoreJob.getRestoreId()))) {
            return;
        }
        try {
            // The session timestamp lets restoreStopped ignore stops from earlier sessions. Each
            // request starts with fresh stats.
            restoreJob.setSessionTimestamp(System.currentTimeMillis());
            restoreStats = new RestoreStats(getSourceId(), getTargetId(), true);
            restoreStats.setSelectedForRestore(true);
            restoreStats.setRestoreId(restoreJob.getRestoreId());
            log.info(msg("Starting restore " + restoreJob));
            sendMessage(new StartRestoreMessage(new SecureRestoreJob(restoreJob)));
        }
        catch (Throwable e) {
            // A failed request ends the session.
            logAndClose("Exception starting restore!", e);
        }
    }

    public synchronized void restoreStarted() {
        // A start without a job is ignored. Stats are created when none exist, tagged with the
        // job's restore id.
        if (restoreJob == null) {
            return;
        }
        if (restoreStats == null) {
            restoreStats = new RestoreStats(getSourceId(), getTargetId(), true);
            restoreStats.setRestoreId(restoreJob.getRestoreId());
        }
        restoreStats.init(restoreJob);
        // The job is now running rather than requested, so the selected flag is cleared and the
        // rate measurement starts.
        restoreStats.setSelectedForRestore(false);
        restoreRateStarted(restoreStats);
        sendEvent(new RestoreStartedEvent(this, restoreJob));
    }

    public synchronized void restoreStopped(boolean completed, boolean error, long sessionTimestamp) {
        // The handler is closed even when the stop is then ignored.
        closeRestoreHandler();
        if (restoreJob == null) {
            return;
        }
        if (sessionTimestamp != restoreJob.getSessionTimestamp()) {
            log.info(msg("Restore stopped for another session, ignoring. sessionTimestamp=" + sessionTimestamp));
            return;
        }
        int problems = restoreStats != null ? restoreStats.getProblemCount() : 0;
        restoreJob.setCompleted(completed, problems);
        if (restoreStats != null) {
            restoreStats.stopped(restoreJob);
            restoreStats.setSelectedForRestore(false);
        }
        log.info(msg("Restore stopped - completed=" + completed + ", error=" + error + ", " + restoreJob));
        RestoreJob job = restoreJob;
        // A completed or cancelled job is dropped. A job that failed with an error stays queued
        // with an error delay, and any other job stays as it is. The event gets the job that was
        // captured before it was dropped.
        if (completed || job.isCanceled()) {
            restoreJob = null;
        }
        else if (error) {
            job.setErrorDelay();
        }
        sendEvent(new RestoreStoppedEvent(this, restoreStats, job));
        wakeupSelector(WakeupCode.RestoreStopped);
    }

    public synchronized void restoreNotReady() {
        log.info(msg("Restore not ready at the destination, retrying later. " + restoreJob));
        // The error delay and the cleared selection let startRestore request the restore again
        // later.
        if (restoreJob != null) {
            restoreJob.setErrorDelay();
        }
        if (restoreStats != null) {
            restoreStats.setSelectedForRestore(false);
        }
    }

    /**
     * A file of the restore starts: the handler that wrote it prepares the output file.
     */
    public synchronized void fileRestoreStarted(SecureFileVersion fileVersion, short handlerId, int numBlocks,
            RestoreMetadata restoreMetadata) {
        // Any previous file's handler is closed first.
        closeRestoreHandler();
        if (restoreJob == null) {
            log.warning(msg("File restore started without a restore job! " + fileVersion));
            return;
        }
        try {
            // Set first, so a failure in any later step still reports this file through
            // fileRestoreFinished.
            restoreFileVersion = fileVersion;
            restoreEnv = new BackupHandlerEnv(this, getManifestMgr());
            // The handler is chosen by the id the destination sent with the file.
            restoreHandler = BackupHandlerFactory.getHandlerInstanceById(handlerId);
            restoreHandler.init(restoreEnv, getThrottlerInstance(), fileVersion);
            BackupManager bm = (BackupManager) getBackupManager();
            FileVersion version = fileVersion.toFileVersion(bm.getCipher128());
            if (restoreStats != null) {
                restoreStats.setCurrentFile(version.getBackupFile().getSourceFile(),
                        fileVersion.getVersion().getSourceLength());
            }
            restoreHandler.initRestoreFile(version, restoreJob, numBlocks, restoreMetadata);
            // No data blocks will arrive for an empty file, so the handler finishes it at once
            // with null data.
            if (numBlocks == 0) {
                fileRestoreFinished(restoreHandler.restoreBackupData(null));
            }
        }
        catch (Throwable e) {
            DebugException d = new DebugException(msg("Exception starting file restore! " + fileVersion + ", " + e), e);
            log.log(Level.WARNING, d.getMessage(), d);
            // Any failure ends this file as a failed result with an unknown problem, keyed by the
            // file id in hex.
            fileRestoreFinished(new RestoreResult(false, fileVersion.getFileId().asHex()).setProblemUnknown());
        }
    }

    @Override
    public synchronized void restoreBackupData(BackupData backupData) {
        // Data that arrives when no file is open is ignored, for example after a failed start
        // closed the handler.
        if (restoreHandler == null) {
            log.fine(msg("Restore data without a file being restored, ignoring. " + backupData));
            return;
        }
        if (restoreStats != null) {
            restoreStats.restoreBackupData(backupData);
            restoreStats.setReceiveRateInBytesPerSec(restoreRate(restoreStats));
        }
        // The handler returns null until the file is complete. A non-null result finishes the
        // file.
        RestoreResult result = restoreHandler.restoreBackupData(backupData);
        if (result != null) {
            fileRestoreFinished(result);
        }
    }

    public synchronized void fileRestoreFailed(SecureFileVersion fileVersion) {
        log.info(msg("File restore failed at the destination - " + fileVersion));
        // A failure reported by the destination is recorded like a local one, with an unknown
        // problem.
        fileRestoreFinished(new RestoreResult(false, fileVersion.getFileId().asHex()).setProblemUnknown());
    }

    private void fileRestoreFinished(RestoreResult result) {
        // Captured before closeRestoreHandler clears it. Null means no file is in progress, so the
        // result is dropped.
        SecureFileVersion fileVersion = restoreFileVersion;
        closeRestoreHandler();
        if (fileVersion == null) {
            return;
        }
        // A null result counts as a failure, but a problem is recorded only for a non-null result.
        if (result != null && result.isOk()) {
            if (restoreStats != null) {
                restoreStats.fileRestoreDone(fileVersion);
            }
            if (restoreJob != null) {
                restoreJob.setLastRestoreFileId(fileVersion.getFileId());
                // The job mirrors the stats after every file, so its saved progress matches what
                // was restored.
                if (restoreStats != null) {
                    restoreJob.setNumBytesRestored(restoreStats.getNumBytesRestored());
                    restoreJob.setNumFilesRestored(restoreStats.getNumFilesRestored());
                }
            }
            sendEvent(new FileRestoreDoneEvent(this, fileVersion));
        }
        else {
            if (restoreStats != null && result != null) {
                restoreStats.addProblemResult(result);
            }
            sendEvent(new FileRestoreFailedEvent(this, fileVersion));
        }
    }

    private void closeRestoreHandler() {
        // Closes the handler before its environment, and always clears the current file version.
        if (restoreHandler != null) {
            restoreHandler.close();
            restoreHandler = null;
        }
        if (restoreEnv != null) {
            restoreEnv.close();
            restoreEnv = null;
        }
        restoreFileVersion = null;
    }

    // ---------------------------------------------------------------------------------------------

    private void wakeupSelector(WakeupCode code) {
        TargetBackupManager bm = getBackupManager();
        // Only a BackupManager has a selector to wake. For other managers the wake-up does
        // nothing.
        if (bm instanceof BackupManager) {
            ((BackupManager) bm).wakeupSelector(code);
        }
    }

    @Override
    public String toString() {
        // Appends this target's fields after the entity's own description and ends with a closing
        // bracket.
        StringBuilder sb = new StringBuilder(super.toString());
        sb.append(", validationNeeded=").append(validationNeeded);
        if (closing) sb.append(", closing");
        if (restoreJob != null) sb.append(", restoreJob=").append(restoreJob.getRestoreId());
        sb.append("]");
        return sb.toString();
    }
}
