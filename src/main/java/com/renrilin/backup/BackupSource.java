/*
 * Serves one physical backup source on the target side. Messages from the connected source arrive
 * through the two receivers registered in connect and drive readiness reporting, manifest
 * validation and sync, incoming backup writes, restores, archive maintenance and queries. A backup
 * run starts with backupStarted, which opens the manifest held in backupManifest, and ends with
 * backupStopped or backupCompleted, which commit and close it. The save, update, delete and remove
 * calls in between write into that manifest; when isOkToBackup fails they are skipped and a timer
 * starts that can close the session. Readiness changes go through the private backupReady(boolean,
 * code), where BackupNotReadyRules can veto a ready state before a local event fires and, when
 * authorized, a message goes to the source. Restores and version queries use a ManifestManager
 * either for this source or for a related source, whose manager is created lazily and kept in a
 * map guarded by its own lock.
 */
package com.renrilin.backup;

import com.renrilin.backup.event.BackupNotReadyEvent;
import com.renrilin.backup.event.BackupReadyEvent;
import com.renrilin.backup.event.backup.BackupClearedEvent;
import com.renrilin.backup.event.backup.BackupCompletedEvent;
import com.renrilin.backup.event.backup.BackupStoppedEvent;
import com.renrilin.backup.event.backup.BackupUsageStatsEvent;
import com.renrilin.backup.event.backup.PrivateKeyChangedEvent;
import com.renrilin.backup.identity.IBackupIdentity;
import com.renrilin.backup.manifest.BackupArchiveProperties;
import com.renrilin.backup.manifest.BackupServerProperties;
import com.renrilin.backup.manifest.CapacityManager;
import com.renrilin.backup.manifest.FileContents;
import com.renrilin.backup.manifest.FileManifest;
import com.renrilin.backup.manifest.Manifest;
import com.renrilin.backup.manifest.ManifestConfiguration;
import com.renrilin.backup.manifest.ManifestManager;
import com.renrilin.backup.manifest.OutOfSpaceStats;
import com.renrilin.backup.manifest.SecureBackupFile;
import com.renrilin.backup.manifest.SecureBackupFilePaths;
import com.renrilin.backup.manifest.SecureFileVersion;
import com.renrilin.backup.manifest.SecureFileVersionSet;
import com.renrilin.backup.manifest.Version;
import com.renrilin.backup.manifest.VersionData;
import com.renrilin.backup.manifest.VersionSet;
import com.renrilin.backup.manifest.maintenance.ArchiveMaintenanceStats;
import com.renrilin.backup.message.BackupNotReadyMessage;
import com.renrilin.backup.message.BackupReadyMessage;
import com.renrilin.backup.message.BackupSourceMessageReceiver;
import com.renrilin.backup.message.IBackupSourceMessage;
import com.renrilin.backup.message.IBackupTargetMessage;
import com.renrilin.backup.message.backup.BackupTargetStatsMessage;
import com.renrilin.backup.message.manifest.ArchiveMaintenanceMessage;
import com.renrilin.backup.message.manifest.ClearManifestResultMessage;
import com.renrilin.backup.message.manifest.OutOfSpaceMessage;
import com.renrilin.backup.message.manifest.RelatedPathsDataMessage;
import com.renrilin.backup.message.manifest.ValidateManifestResultMessage;
import com.renrilin.backup.message.manifest.sync.IBackupSourceSyncMessage;
import com.renrilin.backup.message.restore.RestoreNotReadyMessage;
import com.renrilin.backup.queue.ABackupWork;
import com.renrilin.backup.restore.BackupQueryData;
import com.renrilin.backup.restore.BackupQueryErrorCode;
import com.renrilin.backup.restore.LocalRestoreQueue;
import com.renrilin.backup.restore.RemoteRestoreQueue;
import com.renrilin.backup.restore.RestoreJob;
import com.renrilin.backup.restore.RestoreStats;
import com.renrilin.backup.restore.SecureRestoreJob;
import com.renrilin.backup.save.BackupData;
import com.renrilin.backup.save.BackupStats;
import com.renrilin.backup.save.BackupUsageStats;
import com.renrilin.crypto.Blowfish128;
import com.renrilin.crypto.CryptoException;
import com.renrilin.crypto.MD5;
import com.renrilin.crypto.MD5Value;
import com.renrilin.exception.DebugException;
import com.renrilin.io.ControlException;
import com.renrilin.io.DataFileClosedException;
import com.renrilin.io.DataFileTooLargeException;
import com.renrilin.io.FileLockException;
import com.renrilin.io.IOIterator;
import com.renrilin.io.ProgressControl;
import com.renrilin.io.Serializer;
import com.renrilin.io.path.FileId;
import com.renrilin.lang.ThreadUtils;
import com.renrilin.messaging.MessageException;
import com.renrilin.messaging.MessageReceiverProxy;
import com.renrilin.messaging.MessagingClosed;
import com.renrilin.messaging.Session;
import com.renrilin.utils.ByteArray;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Stopwatch;
import com.renrilin.utils.Throttler;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Target side of a physical backup source.
 */
public class BackupSource extends BackupEntity {

    private static final Logger log = Logger.getLogger(BackupSource.class.getName());

    /**
     * Window in milliseconds during which backup writes may keep being refused before
     * notOkToBackup closes the session; it is measured from the first refusal stamped in
     * notOkToBackupTimestamp.
     */
    private static final long NOT_OK_DURATION = 5000L;
    /**
     * Wait in milliseconds handed to a restore queue's stop by the no-argument stopLocalRestore
     * and stopRemoteRestore.
     */
    private static final long RESTORE_QUEUE_STOP_DELAY = 5000L;

    /**
     * Queue serving a restore the connected source asked for; startRemoteRestore stops any earlier
     * one before replacing it, and stopRemoteRestore sets it back to null.
     */
    private RemoteRestoreQueue remoteRestoreQueue;
    /**
     * Queue for a restore started on this side; it stays set after its queue finishes running,
     * which is why isRestoreJob and isLocalRestoring can differ, until stopLocalRestore clears it.
     */
    private LocalRestoreQueue localRestoreQueue;
    /**
     * Related sources keyed by the id pair string of source guid and this target id; every access
     * locks the map itself, and outside callers get copies from getRelatedSources.
     */
    private final Map<String, RelatedSource> relatedSources = new HashMap<String, RelatedSource>();
    /**
     * Built by a field initializer, which Java runs after the BackupEntity constructor returns, so
     * getBackupManager already answers here; whether the destination is hosted is fixed at
     * construction.
     */
    private final CapacityManager capacityManager = new CapacityManager(this,
            super.getBackupManager().isHostedDestination());

    /**
     * Time of the first refused backup write still pending, or 0 when none is; backupStarted and a
     * session close in notOkToBackup set it back to 0.
     */
    private long notOkToBackupTimestamp;
    /**
     * Manifest held open for one backup run: opened in backupStarted, written by the save, update,
     * delete and remove calls, then committed and released by closeBackupManifest, which leaves it
     * null.
     */
    private Manifest backupManifest;
    /**
     * Set once migrateManifest queues MigrateManifestWork so repeated calls queue nothing more;
     * reset clears it, so a later session can queue migration again.
     */
    private boolean migrationEnqueued;
    /**
     * Copied from the config at backupStarted and kept for the whole run, so a config change
     * mid-run only affects saveBackupData from the next backupStarted on.
     */
    private boolean checksumIncomingBackupData;

    BackupSource(BackupEntityContext context, boolean isUsingForBackup) {
        super(context, isUsingForBackup);
    }

    @Override
    void connect(Session session) {
        // Calls for this source arrive through two receivers: source messages go to a
        // BackupSourceMessageReceiver bound to this object and sync messages to the inherited sync
        // handler, each wrapped in a MessageReceiverProxy.
        super.connect(session);
        session.setMessageReceiver(new MessageReceiverProxy(new BackupSourceMessageReceiver(this)),
                IBackupSourceMessage.class);
        session.setMessageReceiver(new MessageReceiverProxy(super.getSyncHandler()), IBackupSourceSyncMessage.class);
    }

    @Override
    protected void reset() {
        // Session-bound work ends before the base reset: the remote restore, then any running
        // backup reported as DISCONNECT, which closes the backup manifest itself;
        // closeBackupManifest runs again below for the case where no backup was running, because
        // backupStopped only acts while backing up.
        stopRemoteRestore();
        backupStopped(BackupStopCode.DISCONNECT);
        migrationEnqueued = false;
        closeBackupManifest();
        super.reset();
    }

    @Override
    public void closeEntity() {
        // Closing reports NOT_AVAILABLE to the source first, then stops both restore queues with
        // the default wait and releases the related manifest managers that were created, before
        // the base close.
        backupNotReady(BackupNotReadyCode.NOT_AVAILABLE);
        stopRemoteRestore();
        stopLocalRestore();
        closeRelatedSources();
        super.closeEntity();
    }

    @Override
    void authorize() {
        super.authorize();
    }

    /**
     * Stores the stats through the base class and, when they are flagged for remote sending and a
     * session is connected, forwards them in an ArchiveMaintenanceMessage; send failures are
     * logged and never reach the caller.
     */
    @Override
    public void setArchiveMaintenanceStats(ArchiveMaintenanceStats stats) {
        super.setArchiveMaintenanceStats(stats);
        try {
            if (stats.isSendRemote() && isConnected()) {
                // On a direct session a serialized copy is sent instead of the caller's object, so
                // later changes to that object, such as PruneFileHistoriesWork resetting the same
                // stats after compaction, cannot alter the message already sent.
                boolean direct = isDirect();
                if (direct) {
                    stats = (ArchiveMaintenanceStats)Serializer.copy(stats);
                }
                sendMessage(new ArchiveMaintenanceMessage(stats));
            }
        }
        catch (MessagingClosed e) {
            log.finer(msg("Session closed sending maintaining message. " + stats));
        }
        catch (Throwable e) {
            log.fine(msg("Exception sending maintaining message! " + stats + ", " + e));
        }
    }

    /**
     * Nothing is reported unless the base class says the flag changed. Switching off stops a
     * running backup with NOT_USING; switching on reports LICENSE_LIMIT_REACHED when the server is
     * locked down or the remote id is blocked, and otherwise leaves readiness as it was.
     */
    @Override
    public synchronized boolean setUsingForBackup(boolean usingForBackup, boolean okToDeleteManifest) {
        boolean changed = super.setUsingForBackup(usingForBackup, okToDeleteManifest);
        if (changed) {
            if (!usingForBackup) {
                log.info(msg("No longer using for backup, stopping any current backup..."));
                backupStopped(BackupStopCode.NOT_USING);
            }
            else {
                // The blocked check on the remote id is only made when the server is not locked
                // down; both cases give the same not-ready code.
                boolean isLockedDown = getBackupManager().isLockedDown();
                if (isLockedDown) {
                    log.fine(msg("setUsingForBackup(): Server is locked down."));
                    backupNotReady(BackupNotReadyCode.LICENSE_LIMIT_REACHED);
                }
                else {
                    boolean isBlocked = getBackupManager().isBlocked(getRemoteId());
                    if (isBlocked) {
                        backupNotReady(BackupNotReadyCode.LICENSE_LIMIT_REACHED);
                    }
                }
            }
        }
        return changed;
    }

    public RemoteRestoreQueue getRemoteRestoreQueue() {
        return remoteRestoreQueue;
    }

    public RestoreJob getRestoreJob() {
        if (localRestoreQueue != null) {
            return localRestoreQueue.getRestoreJob();
        }
        return null;
    }

    /**
     * A running local restore keeps the entity counted as in use even when the base class reports
     * it idle.
     */
    @Override
    public boolean isInUse() {
        return super.isInUse() || isLocalRestoring();
    }

    /**
     * Refuses removal while in use, while the archive is maintained, or while the not-ready code
     * is MANIFEST_MOVED, which marks a migration; a null code or any other code allows removal.
     */
    public boolean isOkToRemove() {
        if (isInUse() || isArchiveBeingMaintained()) {
            return false;
        }
        BackupNotReadyCode code = getStats().getBackupNotReadyCode();
        if (code != null) {
            boolean migrating = code.equals(BackupNotReadyCode.MANIFEST_MOVED);
            if (migrating) {
                return false;
            }
        }
        return true;
    }

    public boolean isLocalRestoring() {
        return localRestoreQueue != null && localRestoreQueue.isQueueRunning();
    }

    /**
     * True as long as a local restore queue object exists, even after its queue has stopped
     * running; compare isLocalRestoring.
     */
    public boolean isRestoreJob() {
        return localRestoreQueue != null;
    }

    public RestoreStats getLocalRestoreStats() {
        if (localRestoreQueue != null) {
            return localRestoreQueue.getLocalRestoreStats();
        }
        return null;
    }

    public LocalRestoreQueue getLocalRestoreQueue() {
        return localRestoreQueue;
    }

    /**
     * Once the base check succeeds and backup is not yet ready, a ready notice is attempted, which
     * BackupNotReadyRules may still turn into not ready; a failed check reports
     * MANIFEST_NOT_INITIALIZED and closes the manager's files.
     */
    @Override
    public boolean checkManifestInitialization() {
        boolean initialized = super.checkManifestInitialization();
        if (initialized) {
            if (!isBackupReady()) {
                BackupNotReadyCode code = getStats().getBackupNotReadyCode();
                // Example: a current code of MANIFEST_MIGRATION_NEEDED is kept and passed on; a
                // null code or any other code, say BUSY, is replaced by MANIFEST_NOT_INITIALIZED.
                if (code == null || !BackupNotReadyCode.MANIFEST_MIGRATION_NEEDED.equals(code)) {
                    code = BackupNotReadyCode.MANIFEST_NOT_INITIALIZED;
                }
                backupReady(code);
            }
        }
        else {
            backupNotReady(BackupNotReadyCode.MANIFEST_NOT_INITIALIZED);
            getManifestMgr().closeFiles();
        }
        return initialized;
    }

    /**
     * For a source in use, runs initialization and capacity upkeep. Then, for any source, it runs
     * the session watchdog, a non-priority reduce-job check and finally the base class's periodic
     * work.
     */
    @Override
    public void performPeriodicCheck() {
        if (isUsingForBackup()) {
            BackupStats stats = getStats();
            // Both reads avoid initializing the manifest, so a periodic pass does not open an
            // archive just to inspect it.
            boolean initialized = getManifestMgr().isInitializedWithoutConfirming();
            BackupArchiveProperties props = getManifestMgr().getPropertiesWithoutInitializing();
            boolean migrationNeeded = props != null && props.isMigrationNeeded();
            // While the archive properties report a pending migration the initialization check is
            // skipped.
            if (!migrationNeeded) {    
                BackupNotReadyCode code = stats.getBackupNotReadyCode();
                boolean notInitializedCode = code != null && BackupNotReadyCode.MANIFEST_NOT_INITIALIZED.equals(code);
                // Re-checks when the manager is not initialized or the last reported code is still
                // MANIFEST_NOT_INITIALIZED, so a manifest that became usable is reported ready on
                // a later pass.
                if (!initialized || notInitializedCode) {
                    log.fine("Checking manifest initialization for source " + getSourceId());
                    checkManifestInitialization();
                }
            }
            if (stats.isOutOfSpace()) {
                // Example: out of space stamped at t and checked at t + 1,800,000 ms or later;
                // setOutOfSpace(null) clears the state and, if connected, sends an
                // OutOfSpaceMessage carrying null before checkCapacity runs again.
                long duration = System.currentTimeMillis() - stats.getOutOfSpaceTimestamp();
                if (duration >= 1800000L) {
                    // try again to find a volume with space - after 30 minutes.
                    setOutOfSpace(null);
                    checkCapacity();
                }
            }
        }
        if (isConnected()) {
            // checkBackupReadiness refreshes the ready check time on every call; if none arrived
            // for more than 86,400,000 ms (24 hours) the session is closed.
            long duration = System.currentTimeMillis() - getReadyCheckTime();
            boolean expired = duration > 86400000L;
            if (expired) {
                log.info(msg("Failed to receive backup ready check, disconnecting...duration=" + duration));
                closeSession();
                ThreadUtils.delay(100L);
            }
        }
        // enqueueReduceJob makes its own in-use check, so this call is also made for sources not
        // in use and for disconnected ones.
        enqueueReduceJob(false);
        super.performPeriodicCheck();
    }

    /**
     * Queues a maintenance job only for a source in use whose already loaded archive properties
     * say a reduce is under way; priority comes from the caller, user-requested from the
     * properties.
     */
    public void enqueueReduceJob(boolean priority) {
        if (isUsingForBackup()) {
            BackupArchiveProperties props = getManifestMgr().getPropertiesWithoutInitializing();
            if (props != null) {
                boolean reducing = props.isReducing();
                if (reducing) {
                    boolean userRequested = props.isUserRequested();
                    // Only server-side properties carry a required-maintenance flag; any other
                    // properties type passes false.
                    boolean required = props instanceof BackupServerProperties ? ((BackupServerProperties)props)
                            .isMaintenanceRequired() : false;
                    getBackupManager().getMaintenanceManager().addMaintJob(getSourceId(), getTargetId(),
                            userRequested, priority, required);
                }
            }
        }
    }

    /**
     * Compares the readiness the source believes in, where a null code means ready, with what
     * BackupNotReadyRules computes here, and resends the computed state when they disagree.
     */
    public void checkBackupReadiness(BackupNotReadyCode notReadyCode) {
        boolean ready = notReadyCode == null;
        BackupNotReadyCode actualNotReadyCode = BackupNotReadyRules.getBackupNotReadyCode(this);
        boolean actualReady = actualNotReadyCode == null;
        boolean match;
        // Match when both sides say ready, or both say not ready with the same code; enum codes
        // compare by identity. Example: source BUSY and rules BUSY match; source BUSY and rules
        // DISABLED do not.
        if (ready && actualReady) {
            match = true;
        }
        else if (!ready && !actualReady && notReadyCode == actualNotReadyCode) {
            match = true;
        }
        else {
            match = false;
        }
        // Refreshed on every call, matching or not; performPeriodicCheck closes the session when
        // no check arrives for 24 hours.
        setReadyCheckTime();
        if (log.isLoggable(Level.INFO)) {
            StringBuilder sb = new StringBuilder(getIdPair()).append(" Backup readiness check ");
            sb.append(match ? "OK" : "MISMATCH");
            sb.append(", ready=").append(ready);
            if (!ready) {
                sb.append(", notReadyCode=").append(notReadyCode);
            }
            if (!match) {
                sb.append(", actualReady=").append(actualReady);
                sb.append(", actualNotReadyCode=").append(actualNotReadyCode);
            }
            log.info((match) ? msgShort(sb.toString()) : msg(sb.toString()));
        }
        if (!match) {
            // server disagrees therefore set update status, and if net-ready send update
            if (actualNotReadyCode == null) {
                // When the rules say ready, the code becomes NOT_AVAILABLE before resending.
                // Example: source reports DISABLED, rules report ready, so backupReady(true,
                // NOT_AVAILABLE) recomputes the rules and, if still ready, sends a ready message
                // carrying NOT_AVAILABLE.
                actualNotReadyCode = BackupNotReadyCode.NOT_AVAILABLE;
            }
            backupReady(actualReady, actualNotReadyCode);
        }
    }

    /**
     * Single path for readiness changes. A requested ready is vetoed when BackupNotReadyRules
     * returns a code, which is then used. A child source asked to go not ready for DISABLED or
     * BUSY goes ready instead and keeps the code; for example, BUSY with ready=false becomes ready
     * with BUSY, without consulting the rules. Base state, local event and outgoing message follow
     * the final values.
     */
    private void backupReady(boolean ready, BackupNotReadyCode notReadyCode) {
        try {
            if (ready) {
                BackupNotReadyCode actual = BackupNotReadyRules.getBackupNotReadyCode(this);
                if (actual != null) {
                    ready = false;
                    notReadyCode = actual;
                }
            }
            else if (isChild() && notReadyCode != null
                    && (notReadyCode == BackupNotReadyCode.DISABLED || notReadyCode == BackupNotReadyCode.BUSY)) {
                // a child source ignores DISABLED and BUSY
                ready = true;
            }

            log.info(msg("Informing of backup readiness - ready=" + ready + ", notReadyCode=" + notReadyCode));
            IBackupTargetMessage msg;
            if (ready) {
                super.backupReady(notReadyCode);
                sendEvent(new BackupReadyEvent(this));
                msg = new BackupReadyMessage(notReadyCode);
            }
            else {
                super.backupNotReady(notReadyCode);
                // Going not ready also ends any remote restore in progress.
                stopRemoteRestore();
                sendEvent(new BackupNotReadyEvent(this, notReadyCode));
                msg = new BackupNotReadyMessage(notReadyCode);
            }

            // State and events are updated even when unauthorized; only the message to the source
            // is withheld. A closed session is only logged, while any other failure closes the
            // session.
            if (isAuthorized()) {
                sendMessage(msg);
            }
            else {
                log.fine(msg("backupReady(): BackupSource not authorized, ready=" + ready + ", notReadyCode="
                        + notReadyCode));
            }
        }
        catch (MessagingClosed e) {
            log.fine(msg("Session closed sending backup (not)ready message. ready=" + ready + ", notReadyCode="
                    + notReadyCode));
        }
        catch (Throwable e) {
            logAndClose("Exception sending backup (not)ready message! ready=" + ready + ", notReadyCode="
                    + notReadyCode, e);
        }
    }

    /**
     * Codes meaning the manifest is unusable or has moved first interrupt archive maintenance; an
     * IOException from that is logged as a warning and the not-ready notice still goes out.
     */
    @Override
    public void backupNotReady(BackupNotReadyCode notReadyCode) {
        if (notReadyCode == BackupNotReadyCode.MANIFEST_NOT_INITIALIZED
                || notReadyCode == BackupNotReadyCode.MANIFEST_MOVED) {
            try {
                interruptMaintaining();
            }
            catch (IOException e) {
                DebugException d = new DebugException(msg(
                        "Exception interrupting maintenance when manifest is not initialized! " + e), e);
                log.log(Level.WARNING, d.getMessage(), d);
            }
        }
        backupReady(false, notReadyCode);
    }

    /**
     * Ready only while the backup manager is started; before that the request becomes a not-ready
     * notice with the given code, sent without the maintenance interrupt that backupNotReady
     * performs.
     */
    @Override
    public void backupReady(BackupNotReadyCode notReadyCode) {
        backupReady(getBackupManager().isStarted(), notReadyCode);
    }

    /**
     * Checks whether source and target agree on four facts: transaction log checksum, last block
     * number, source identity properties checksum and backup paths modification time. Full
     * agreement marks the manifest validated; any difference opens the sync handler with one flag
     * per fact. Each early exit replies through cancelValidating so the source gets an answer.
     */
    public void validateManifest(MD5Value sourceTxLogChecksum, long sourceLastBlockNum,
            MD5Value sourcePropertiesChecksum, long sourcePathsLastModified, boolean selectedForBackup) {
        log.info(msg("SYNC:: Received validate manifest request...sourceTxLogChecksum=" + sourceTxLogChecksum
                + ", sourceLastBlockNum=" + sourceLastBlockNum + ", sourcePropertiesChecksum="
                + sourcePropertiesChecksum + ", sourcePathsLastModified=" + sourcePathsLastModified
                + ", selectedForBackup=" + selectedForBackup));
        try {
            ManifestManager mgr = getManifestMgr();
            // The initialization check runs first and may itself send a ready or not-ready notice
            // before any comparison.
            checkManifestInitialization();
            if (!isBackupReady()) {
                log.info(msg("SYNC:: NOT READY after initialization check: Skipping validate manifest"));
                // The current not-ready code is sent again so the source learns why validation was
                // skipped, even if that code was reported before.
                backupNotReady(getStats().getBackupNotReadyCode());
                cancelValidating();
                return;
            }
            // Reduce steps STEP_2_PRUNE_BLOCKS and STEP_3_COMPACT_FILES are not interrupted here
            // and make backup not ready with MANIFEST_MAINTENANCE; any other maintenance state is
            // interrupted so validation can go on.
            if (isArchiveBeingMaintained()) {
                BackupArchiveProperties.ReduceState reduceState = mgr.getProperties().getReduceState();
                if (reduceState == BackupArchiveProperties.ReduceState.STEP_2_PRUNE_BLOCKS
                        || reduceState == BackupArchiveProperties.ReduceState.STEP_3_COMPACT_FILES) {
                    log.info(msg("SYNC:: REDUCE is on STEP_2 or STEP_3, backup not ready! reduceState=" + reduceState));
                    backupNotReady(BackupNotReadyCode.MANIFEST_MAINTENANCE);
                    cancelValidating();
                    return;
                }
                else {
                    // False means maintenance was still marked after the interrupt and
                    // interruptMaintaining has already closed the session.
                    boolean ok = interruptMaintaining();
                    if (!ok) {
                        cancelValidating();
                        return;
                    }
                }
            }
            // One timestamp is shared by manifestValidated, the sync handler and the result
            // message, so all three record the same validation time.
            long now = System.currentTimeMillis();
            boolean txValid = true;
            boolean bmfValid = true;
            boolean propsValid = true;
            boolean pathsValid = true;
            // Once opened, this manifest is closed by the finally block below on every path.
            Manifest manifest = mgr.openManifest();
            if (manifest == null) {
                log.info(msg("SYNC:: Failed to get open manifest: Skipping validate manifest!"));
                backupNotReady(BackupNotReadyCode.MANIFEST_NOT_INITIALIZED);
                cancelValidating();
                return;
            }
            try {
                // Validating stays true unless every check passes, so isValidating tells the later
                // steps whether a sync was started.
                setValidating(true);
                manifest.getBlockManifest().resetBlockNumber();
                long targetLastBlockNum = manifest.getBlockManifest().getLastBlockNum();
                MD5Value targetTxLogChecksum = manifest.getTxLog().getChecksum();
                MD5Value targetPropertiesChecksum = mgr.getServerProperties().getBackupSourceIdentityProperties()
                        .getChecksum();
                long targetPathsLastModified = mgr.getProperties().getBackupPathsLastModified();

                txValid = sourceTxLogChecksum.equals(targetTxLogChecksum);
                if (txValid) {
                    // A pending replace-manifest flag in the server properties counts as a
                    // transaction log mismatch even when the checksums agree, which pushes
                    // validation onto the sync path.
                    boolean replaceManifest = mgr.getServerProperties().isReplaceManifest();
                    if (replaceManifest) {
                        log.info(msg("SYNC:: Replace manifest INDICATED."));
                        txValid = false;
                    }
                }
                // Example: source last block 120 against target 118 gives bmfValid false, and the
                // sync handler opens with that flag false while the other three may stay true.
                bmfValid = sourceLastBlockNum == targetLastBlockNum;
                propsValid = sourcePropertiesChecksum.equals(targetPropertiesChecksum);
                pathsValid = sourcePathsLastModified == targetPathsLastModified;
                // Matching paths times are only trusted when the target holds both the remote
                // backup paths and the remote retention policy; lacking either counts as a paths
                // mismatch.
                if (pathsValid) {
                    boolean hasRemoteBackupPaths = mgr.hasRemoteBackupPaths();
                    boolean hasRemoteRetentionPolicy = mgr.hasRemoteRetentionPolicy();
                    if (!hasRemoteBackupPaths || !hasRemoteRetentionPolicy) {
                        log.info(msg("SYNC:: Missing remote paths or policy...hasRemoteBackupPaths="
                                + hasRemoteBackupPaths + ", hasRemoteRetentionPolicy=" + hasRemoteRetentionPolicy));
                        pathsValid = false;
                    }
                }
                log.info(msg("SYNC:: Validating file manifest result...txValid=" + txValid + ", bmfValid=" + bmfValid
                        + ", propsValid=" + propsValid + ", pathsValid=" + pathsValid + ", targetLastBlockNum="
                        + targetLastBlockNum));

                // Tells the source whether to replace its manifest; only set on a transaction log
                // mismatch below.
                boolean replace = false;

                // On full agreement the sync handler is closed and the keep-block state follows
                // the archive: the stored state while a reduce is running, 0 otherwise.
                if (txValid && bmfValid && propsValid && pathsValid) {
                    setValidating(false);
                    manifest.manifestValidated(now);
                    closeSyncHandler();
                    BackupArchiveProperties props = mgr.getProperties();
                    if (props.isReducing()) {
                        byte keepBlockState = props.getKeepBlockState();
                        setKeepBlockState(keepBlockState, "validateManifest(): reducing");
                        log.info(msg("SYNC:: Reducing! keepBlockState=" + keepBlockState));
                    }
                    else {
                        setKeepBlockState((byte) 0, "validateManifest(): not reducing");
                    }
                }
                else {
                    log.info(msg("SYNC:: Manifest invalid, init sync "
                            + (!txValid ? "; sourceTxLogChecksum=" + sourceTxLogChecksum + ", targetTxLogChecksum="
                                    + targetTxLogChecksum : "")
                            + (!bmfValid ? "; sourceLastBlockNum=" + sourceLastBlockNum + ", targetLastBlockNum="
                                    + targetLastBlockNum : "")
                            + (!propsValid ? "; sourcePropertiesChecksum=" + sourcePropertiesChecksum
                                    + ", targetPropertiesChecksum=" + targetPropertiesChecksum : "") + (!pathsValid ? ("; sourcePathsLastModified="
                            + sourcePathsLastModified + ", targetPathsLastModified=" + targetPathsLastModified)
                            : "")));
                    // The four flags tell the sync handler which parts to resynchronize.
                    getSyncHandler().open(now, txValid, bmfValid, propsValid, pathsValid);
                    // Replace is requested when the transaction log mismatches and either the
                    // local log has no records or the server properties ask for a replace.
                    // Example: matching checksums with the replace flag set make txValid false
                    // above, and a non-empty log then sets replace through the second test.
                    if (!txValid) {
                        if (manifest.getTxLog().getNumRecords() == 0) {
                            log.warning(msg("SYNC:: Empty local manifest! Telling remote source to replace manifest!"));
                            replace = true;
                        }
                        else {
                            boolean replaceManifest = mgr.getServerProperties().isReplaceManifest();
                            if (replaceManifest) {
                                log.info(msg("SYNC:: Replace manifest INDICATED. Telling remote source to replace manifest!"));
                                replace = true;
                            }
                        }
                    }
                }
                // Sent for both outcomes and followed by the current stats.
                sendMessage(new ValidateManifestResultMessage(txValid, bmfValid, propsValid, pathsValid,
                        targetLastBlockNum, now, replace));
                sendBackupStatsToRemote();
                // Capacity is only checked after a full match; while a sync is running the check
                // is left to a later call.
                if (!isValidating()) {
                    OutOfSpaceStats oos = capacityManager.checkCapacity(true);
                    if (oos != null) {
                        log.info(msg("SYNC:: OUT OF SPACE"));
                        setOutOfSpace(oos);
                    }
                }
            }
            catch (FileLockException e) {
                // A file lock conflict reports EXCEPTION and cancels the validation instead of
                // closing the session; the finally block still closes the manifest.
                String msg = msg("SYNC:: FileLockException during validateManifest, sending backup NOT ready! " + e);
                log.log(Level.WARNING, msg, new DebugException(msg, e));
                backupNotReady(BackupNotReadyCode.EXCEPTION);
                cancelValidating();
            }
            finally {
                mgr.closeManifest(manifest);
                if (!isValidating() && !selectedForBackup) {
                    // not validating so no need for local manager
                    // also source not selected for backup so no need for local block archive
                    mgr.closeFilesIfUnused();
                }
            }
        }
        catch (Throwable e) {
            // Any other failure, including one from sending a cancel reply, goes to
            // logAndCloseWithManifestCheck.
            logAndCloseWithManifestCheck("SYNC:: Exception validating manifest!", e);
        }
    }

    /**
     * A result message built with the single true argument is the reply for a validation that was
     * not carried out.
     */
    private void cancelValidating() throws MessageException {
        sendMessage(new ValidateManifestResultMessage(true));
    }

    /**
     * Returns true when nothing was being maintained or the interrupt ended it; an IOException
     * from the maintenance manager propagates to the caller.
     */
    private boolean interruptMaintaining() throws IOException {
        if (isArchiveBeingMaintained()) {
            log.info(msg("SYNC:: Maintaining, interrupting..."));
            getBackupManager().getMaintenanceManager().interruptMaintJob(getSourceId(), getTargetId());
            log.info(msg("SYNC:: Maintaining, interrupted"));
            // If the maintenance flag survives the interrupt, the session is closed and false is
            // returned so callers stop.
            if (isArchiveBeingMaintained()) {
                DebugException d = new DebugException(msg("SYNC:: Still marked as maintaining after interrupt, setting to false!"));
                logAndClose(d.getMessage(), d);
                return false;
            }
        }
        return true;
    }

    /**
     * The clear result is sent to the source; a disconnect is only logged, and other failures
     * close the session.
     */
    @Override
    public void clearManifest() {
        try {
            log.warning(msg("CLEARING MANIFEST!!!"));
            boolean ok = getManifestMgr().clear();
            sendMessage(new ClearManifestResultMessage(ok));
        }
        catch (MessageException e) {
            log.info(msg("Client disconnected when clearing manifest"));
        }
        catch (Throwable e) {
            logAndClose("Exception clearing manifest!", e);
        }
        // The cleared event fires after the try block, so it goes out whatever the clear or the
        // reply did.
        sendEvent(new BackupClearedEvent(this));
    }

    /**
     * Compares the client's private key checksum with the one in the server properties; a mismatch
     * deletes the whole archive through the manifest manager. The event carries the match result
     * and manifest path and is sent for both outcomes, but not when the server checksum is
     * missing.
     */
    public void privateKeyChanged(MD5Value clientKeyChecksum) {
        try {
            BackupServerProperties props = getManifestMgr().getServerProperties();
            MD5Value serverKeyChecksum = props.getPrivateKeyChecksum();
            if (serverKeyChecksum == null) {
                log.info(msg("privateKeyChanged: Missing *server* private key checksum. clientKeyChecksum="
                        + clientKeyChecksum));
                return;
            }
            boolean match = clientKeyChecksum.equals(serverKeyChecksum);
            if (match) {
                log.info(msg("privateKeyChanged: private key checksums *MATCH*. clientKeyChecksum="
                        + clientKeyChecksum + ", serverKeyChecksum=" + serverKeyChecksum));
            }
            else {
                log.info(msg("privateKeyChanged: private key checksums *DON'T MATCH*. Deleting archive! clientKeyChecksum="
                                + clientKeyChecksum + ", serverKeyChecksum=" + serverKeyChecksum));
                getManifestMgr().delete();
            }
            // Built after any delete, so the path is read from the manager once the archive is
            // gone.
            sendEvent(new PrivateKeyChangedEvent(this, match, getManifestMgr().getManifestPath()));
        }
        catch (IOException e) {
            // An IOException is only logged, and no event is sent in that case.
            log.warning(msg("IOException confirming private key change - clientKeyChecksum=" + clientKeyChecksum));
        }
        catch (Throwable e) {
            logAndClose("Exception sending private key changed - clientKeyChecksum=" + clientKeyChecksum, e);
        }
    }

    /**
     * Hands a user-requested job to the maintenance manager only for a source in use; the required
     * flag is logged and passed on unchanged, and failures close the session.
     */
    public void maintainArchive(boolean required) {
        try {
            if (isUsingForBackup()) {
                if (required) {
                    log.info(msg("REQUIRED MAINTENANCE REQUESTED"));
                }
                getBackupManager().getMaintenanceManager().addUserRequestedMaintJob(getSourceId(), getTargetId(),
                        required);
            }
            else {
                log.info(msg("Archive maintenance requested but NOT USING!"));
            }
        }
        catch (Throwable e) {
            logAndClose("Exception maintaining archive!", e);
        }
    }

    /**
     * Starts a run: base state first, then the backup manifest used by every write until stop or
     * completion. A failure goes to logAndCloseWithManifestCheck and can leave backupManifest
     * null, so writes of this run are refused by isOkToBackup.
     */
    @Override
    public void backupStarted() {
        try {
            super.backupStarted();
            backupManifest = getManifestMgr().openManifest();
            // A fresh run starts with no pending refusals, so refusals from an earlier run cannot
            // shorten this one's window.
            resetNotOkToBackupTimestamp();
            BackupStats stats = getStats();
            // Run counters are reset before stats go to the source; the quick capacity check's
            // return value is discarded, and isOkToBackup later asks the capacity manager through
            // hasSpace.
            stats.resetBackupRunStats();
            // Run a quick check on remaining capacity
            capacityManager.checkCapacity(false);
            sendBackupStatsToRemote();
            // Keep the setting for the rest of this backup session
            checksumIncomingBackupData = getBackupManager().getConfig().checksumIncomingBackupData.getValue()
                    .booleanValue();
            if (checksumIncomingBackupData) {
                log.fine(msg("Checksum incoming backup data is TRUE"));
            }
        }
        catch (Throwable e) {
            logAndCloseWithManifestCheck("Exception starting backup!", e);
        }
    }

    /**
     * Only acts while backing up, so a second stop, such as reset after a stop, does nothing.
     * Order: stop the session stopwatch, commit and close the manifest, update base state, fire
     * the event, send stats, then queue a priority reduce job.
     */
    @Override
    public void backupStopped(BackupStopCode stopReasonCode) {
        if (isBackingUp()) {
            getStats().getSessionStopwatch().stop();
            closeBackupManifest();
            super.backupStopped(stopReasonCode);
            sendEvent(new BackupStoppedEvent(this, stopReasonCode));
            sendBackupStatsToRemote();
            enqueueReduceJob(true);
        }
    }

    /**
     * Same order as backupStopped, without the backing-up check and with BackupCompletedEvent.
     */
    @Override
    public void backupCompleted() {
        getStats().getSessionStopwatch().stop();
        closeBackupManifest();
        super.backupCompleted();
        sendEvent(new BackupCompletedEvent(this));
        sendBackupStatsToRemote();
        enqueueReduceJob(true);
    }

    /**
     * Commits the file manifest, hands the manifest back to the manager and forgets it;
     * closeManifest is also called when no backup manifest is held.
     */
    private void closeBackupManifest() {
        if (backupManifest != null) {
            // commit the file manifest before releasing the backup manifest
            FileManifest fmf = backupManifest.getFileManifest();
            if (fmf != null) {
                fmf.commit();
            }
        }
        getManifestMgr().closeManifest(backupManifest);
        backupManifest = null;
    }

    /**
     * After a restore ends a pending reduce is queued with priority, as after a backup stops.
     */
    @Override
    public void restoreStopped(RestoreJob job) {
        super.restoreStopped(job);
        enqueueReduceJob(true);
    }

    /**
     * The out-of-space state, or null to clear it, is sent whenever connected, even when the base
     * class reports no change; a send failure closes the session.
     */
    @Override
    public boolean setOutOfSpace(OutOfSpaceStats outOfSpaceStats) {
        boolean changed = super.setOutOfSpace(outOfSpaceStats);
        try {
            if (isConnected()) {
                sendMessage(new OutOfSpaceMessage(outOfSpaceStats));
            }
        }
        catch (Throwable e) {
            logAndClose("Exception sending out of space msg!", e);
        }
        return changed;
    }

    // -- Backup

    public void sendBackupStatsToRemote() {
        // Failures are logged at finer and swallowed, so error paths can send stats without
        // causing another close.
        try {
            sendMessage(new BackupTargetStatsMessage(getStats()));
        }
        catch (Throwable e) {
            log.finer(msg("Problem sending remote stats...e=" + e));
        }
    }

    /**
     * Copies scan and progress figures into the live stats and, when archive properties are
     * already loaded, into the server properties, which are stored on their own periodic schedule;
     * nothing here initializes the manifest.
     */
    public void setBackupUsageStats(BackupUsageStats usageStats) {
        BackupStats stats = getStats();
        boolean scanning = usageStats.isScanning();
        boolean scanningChanged = stats.isScanning() != scanning;
        stats.setScanning(scanning);
        stats.setNumFilesScanned(usageStats.getNumFilesScanned());
        stats.setNumBytesScanned(usageStats.getNumBytesScanned());
        stats.setNumRemainingFilesToBackup(usageStats.getNumRemainingFiles());
        stats.setNumRemainingSourceBytes(usageStats.getNumRemainingBytes());
        stats.setSessionSourceBytesCompleted(usageStats.getSessionSourceBytesCompleted());
        stats.setSessionCompletedRateInBytesPerSec(usageStats.getSessionCompletedRate());
        // Sync the manifest as well.
        BackupServerProperties p = (BackupServerProperties)getManifestMgr().getPropertiesWithoutInitializing();
        if (p != null) {
            p.setNumFilesScanned(usageStats.getNumFilesScanned());
            p.setNumBytesScanned(usageStats.getNumBytesScanned());
            p.setNumRemainingFiles(usageStats.getNumRemainingFiles());
            p.setNumRemainingBytes(usageStats.getNumRemainingBytes());
            p.storePeriodically();
        }
        // Progress is logged only when scanning starts or stops, not on every update.
        if (scanningChanged) {
            log.info(stats.toProgressString());
        }
        sendEvent(new BackupUsageStatsEvent(this, usageStats));
    }

    /**
     * Writes one block of backup data into the open backup manifest, verifying its MD5 first when
     * the run asked for it, then updates rate and receive stats. A checksum mismatch throws a
     * DebugException that the last catch turns into a session close.
     */
    public void saveBackupData(BackupData backupData) {
        try {
            long start = System.currentTimeMillis();
            if (!isOkToBackup()) {
                log.fine(msg("NOT OK TO BACKUP: Skipping save backup data - backupData=" + backupData));
                return;
            }
            if (checksumIncomingBackupData) {
                ByteBuffer buf = backupData.getDataBuffer();
                byte[] confirm = MD5.generateChecksum(buf);
                if (!ByteArray.equals(confirm, backupData.getBackupChecksum().array())) {
                    throw new DebugException("saveBackupData: backup checksum FAILED!");
                }
            }
            backupManifest.saveBackupData(backupData);
            gatherRate();
            BackupStats stats = getStats();
            // Bytes received count the source length, while receive duration counts the stored
            // backup length.
            stats.adjustNumSourceBytesReceived(backupData.getSourceLength());
            stats.getReceiveDuration().addTimeAndBytes(System.currentTimeMillis() - start,
                    backupData.getBackupLength());
        }
        catch (DataFileTooLargeException e) {
            // An oversized data file does not close the session; it marks the target out of space
            // with DATA_FILE_TOO_LARGE, which also sends the source an OutOfSpaceMessage.
            long dataSize = getManifestMgr().initStats().getDataSize();
            // Handle out of space exceptions.
            String msg = msg("Data file TOO LARGE during saveBackupData! Indicating OUT OF SPACE! - dataSize="
                    + dataSize + ", backupData=" + backupData + ", " + e);
            log.log(Level.WARNING, msg, new DebugException(msg, e));
            OutOfSpaceStats oos = new OutOfSpaceStats(OutOfSpaceStats.OutOfSpaceReason.DATA_FILE_TOO_LARGE);
            // this will cause the server to send an OutOfSpaceMessage
            setOutOfSpace(oos);
        }
        catch (DataFileClosedException e) {
            // A closed data file counts as a refusal and adds to the window that can close the
            // session.
            log.warning(msg("Data file closed during saveBackupData! - backupData=" + backupData + ", " + e));
            notOkToBackup();
        }
        catch (Throwable e) {
            logAndCloseWithManifestCheck("Exception saving backup data!", e);
        }
    }

    private void resetNotOkToBackupTimestamp() {
        notOkToBackupTimestamp = 0;
    }

    /**
     * Refusal reasons are checked in order: no backup running, no space, no backup manifest; any
     * of them starts or extends the not-OK window.
     */
    private boolean isOkToBackup() {
        boolean ok = true;
        if (!isBackingUp()) {
            ok = false;
        }
        else if (!capacityManager.hasSpace()) {
            log.fine(msg("OUT OF SPACE!"));
            ok = false;
        }
        else if (backupManifest == null) {
            log.fine(msg("NULL BACKUP MANIFEST! " + backupManifest));
            ok = false;
        }
        if (!ok) {
            notOkToBackup();
        }
        return ok;
    }

    /**
     * The first refusal stamps the time; a later one more than NOT_OK_DURATION after the stamp
     * closes the session and clears it. Example: first refusal at 10,000 ms, another at 14,000
     * does nothing, one at 15,001 closes. Successful writes leave the stamp alone; only
     * backupStarted and this close clear it.
     */
    private void notOkToBackup() {
        long now = System.currentTimeMillis();
        if (notOkToBackupTimestamp == 0) {
            notOkToBackupTimestamp = now;
        }
        else if (now - notOkToBackupTimestamp > NOT_OK_DURATION) {
            String msg = "Not OK to backup duration exceeded, CLOSING SESSION!";
            logAndClose(msg, new DebugException(msg));
            resetNotOkToBackupTimestamp();
        }
    }

    /**
     * Records a completed file version in the backup manifest with the keep-block state last set
     * by validateManifest, and counts one fewer file remaining.
     */
    public void saveBackupFile(SecureFileVersion fileVersion, VersionData versionData) {
        if (finer()) logEnter("saveBackupFile", "fileVersion=" + fileVersion + ", versionData=" + versionData);
        try {
            long start = System.currentTimeMillis();
            if (!isOkToBackup()) {
                log.fine(msg("NOT OK TO BACKUP: Skipping save backup file - fileVersion=" + fileVersion));
                return;
            }
            backupManifest.saveBackupFile(fileVersion, versionData, getKeepBlockState());
            if (finer()) log.finer(getSourceId() + " Saved: " + fileVersion.getFileId() + "("
                    + versionData.getSourceLength() + " bytes)");
            gatherRate();
            BackupStats stats = getStats();
            stats.adjustNumRemainingFilesToBackup(-1);
            stats.getReceiveDuration().addTime(System.currentTimeMillis() - start);
        }
        catch (DataFileClosedException e) {
            log.warning(msg("Data file(s) closed during saveBackupFile! - fileVersion=" + fileVersion + ", " + e));
            notOkToBackup();
        }
        catch (Throwable e) {
            logAndCloseWithManifestCheck("Exception saving a completed backup file! - fileVersion=" + fileVersion, e);
        }
    }

    /**
     * Updates a file's metadata block number and source modification time in the file manifest;
     * like saveBackupFile it counts as one finished file.
     */
    public void updateMetadata(FileId fileId, long metadataBlockNumber, long sourceLastModified) {
        if (finer()) logEnter("updateMetadata", "fileId=" + fileId + ", metadataBlockNumber=" + metadataBlockNumber
                + ", sourceLastModified=" + sourceLastModified);
        try {
            long start = System.currentTimeMillis();
            if (!isOkToBackup()) {
                log.fine(msg("NOT OK TO BACKUP: Skipping update metadata - fileId=" + fileId));
                return;
            }
            backupManifest.getFileManifest().updateMetadata(fileId, metadataBlockNumber, sourceLastModified);
            gatherRate();
            BackupStats stats = getStats();
            stats.adjustNumRemainingFilesToBackup(-1);
            stats.getReceiveDuration().addTime(System.currentTimeMillis() - start);
        }
        catch (DataFileClosedException e) {
            log.warning(msg("Data file(s) closed during updateMetadata! - fileId=" + fileId + ", " + e));
            notOkToBackup();
        }
        catch (Throwable e) {
            logAndCloseWithManifestCheck("Exception updating metadata! - fileId=" + fileId, e);
        }
    }

    /**
     * Deletes a file version from the backup manifest with the same refusal and error handling as
     * the other writes; the remaining-file count is left unchanged.
     */
    public void deleteBackupFile(SecureFileVersion fileVersion) {
        if (finer()) logEnter("deleteBackupFile", "fileVersion=" + fileVersion);
        try {
            long start = System.currentTimeMillis();
            if (!isOkToBackup()) {
                log.fine(msg("NOT OK TO BACKUP: Skipping delete backup file - fileVersion=" + fileVersion));
                return;
            }
            backupManifest.deleteBackupFile(fileVersion);
            gatherRate();
            BackupStats stats = getStats();
            stats.getReceiveDuration().addTime(System.currentTimeMillis() - start);
        }
        catch (DataFileClosedException e) {
            log.warning(msg("Data file(s) closed during deleteBackupFile! - fileVersion=" + fileVersion + ", " + e));
            notOkToBackup();
        }
        catch (Throwable e) {
            logAndCloseWithManifestCheck("Exception deleting a backup file - fileVersion=" + fileVersion, e);
        }
    }

    /**
     * Same pattern as deleteBackupFile, keyed by file id and timestamp; the remaining-file count
     * is also left alone.
     */
    public void removeBackupFile(FileId fileId, long timestamp) {
        if (finer()) logEnter("removeBackupFile", "fileId=" + fileId);
        try {
            long start = System.currentTimeMillis();
            if (!isOkToBackup()) {
                log.fine(msg("NOT OK TO BACKUP: Skipping remove backup file - fileId=" + fileId));
                return;
            }
            backupManifest.removeBackupFile(fileId, timestamp, true);
            gatherRate();
            BackupStats stats = getStats();
            stats.getReceiveDuration().addTime(System.currentTimeMillis() - start);
        }
        catch (DataFileClosedException e) {
            log.warning(msg("Data file(s) closed during removeBackupFile! - fileId=" + fileId + ", " + e));
            notOkToBackup();
        }
        catch (Throwable e) {
            logAndCloseWithManifestCheck("Exception during removeBackupFile - fileId=" + fileId, e);
        }
    }

    /**
     * Starts a restore on this side against this source's manifest or a related one, chosen by the
     * job's source id. Any earlier local restore is stopped first; failures are logged as severe
     * and not rethrown.
     */
    public void startLocalRestore(RestoreJob job) {
        job.setSessionTimestamp(System.currentTimeMillis());
        log.info(msg("Starting a local restore. " + job));
        try {
            stopLocalRestore();
            ManifestManager manager = getManifestManager(job.getSourceId());
            if (manager != null) {
                // The restore goes ahead even when maintenance could not be interrupted; that case
                // is only logged.
                boolean ok = interruptMaintaining();
                if (!ok) log.warning(msg("Local Restore: Failed to interrupt maintaining job!"));
                localRestoreQueue = new LocalRestoreQueue(this, manager, job);
                localRestoreQueue.start();
            }
            else {
                // Nothing is started without a manager, and localRestoreQueue stays null after the
                // earlier stop.
                log.warning("Local Restore: No ManifestManager found! " + job);
            }
        }
        catch (Throwable e) {
            log.log(Level.SEVERE, msg("Exception starting local restore! - e=" + e), e);
        }
    }

    public void stopLocalRestore() {
        stopLocalRestore(RESTORE_QUEUE_STOP_DELAY);
    }

    /**
     * Stops the queue, waiting up to waitTime ms, then drops the reference so isRestoreJob turns
     * false.
     */
    public void stopLocalRestore(long waitTime) {
        if (localRestoreQueue != null) {
            log.info(msg("Stopping a local restore. waitTime=" + waitTime));
            localRestoreQueue.stop(waitTime);
            localRestoreQueue = null;
        }
    }

    /**
     * Serves a restore the source asked for; the job is marked non-local before a new
     * RemoteRestoreQueue is built on the chosen manager. Failures are logged as severe and not
     * rethrown.
     */
    public void startRemoteRestore(SecureRestoreJob job) {
        try {
            log.info(msg("Starting a remote restore. " + job));
            job.setLocalRestore(false);
            stopRemoteRestore();
            ManifestManager manager = getManifestManager(job.getSourceId());
            if (manager != null) {
                boolean ok = interruptMaintaining();
                if (!ok) log.warning(msg("Remote Restore: Failed to interrupt maintaining job!"));
                // The backup manager is told whether this entity is site-local before the outbound
                // restore starts.
                getBackupManager().setCurrentBackupEntitySiteLocal(isSiteLocal(), "Outbound restore for " + this);
                remoteRestoreQueue = new RemoteRestoreQueue(this, manager, job);
                remoteRestoreQueue.start();
            }
            else {
                log.warning(msg("Remote Restore: No ManifestManager found! Remote restore NOT READY! " + job));
                // Without a usable manager the source is told the restore is not ready.
                sendMessage(new RestoreNotReadyMessage());
            }
        }
        catch (Throwable e) {
            log.log(Level.SEVERE, msg("Exception starting remote restore! - e=" + e), e);
        }
    }

    public void stopRemoteRestore() {
        stopRemoteRestore(RESTORE_QUEUE_STOP_DELAY);
    }

    public void stopRemoteRestore(long waitTime) {
        if (remoteRestoreQueue != null) {
            log.info(msg("Stopping a remote restore. waitTime=" + waitTime));
            remoteRestoreQueue.stop(waitTime);
            remoteRestoreQueue = null;
        }
    }

    /* Capacity stuff */

    public void setAllottedCapacity(long allotted, boolean allRelated) {
        capacityManager.setAllottedCapacity(allotted, allRelated);
    }

    public void checkCapacity() {
        capacityManager.checkCapacity();
    }

    public long getEstimatedFreeSpace() {
        return capacityManager.getEstimatedFreeSpace();
    }

    /* Manifest */

    public void updateManifestPath(String manifestPath) throws IOException {
        // Paths are compared as java.io.File objects, so only a different abstract pathname leads
        // to setManifestPath.
        String oldManifestPath = getManifestMgr().getManifestPath();
        if (!new File(oldManifestPath).equals(new File(manifestPath))) {
            setManifestPath(manifestPath);
        }
        else {
            log.finer("Manifest path is the same...no change necessary. - this=" + this);
        }
    }

    /**
     * Moves this source to a new manifest location: reports not ready, points the manager at the
     * new path, initializes it when in use, clears out-of-space state, then reports ready, which
     * BackupNotReadyRules may still veto.
     */
    public void setManifestPath(String manifestPath) throws IOException {
        ManifestManager mm = getManifestMgr();
        String oldManifestPath = mm.getManifestPath();
        log.info("Changing the manifest path. manifestPath=" + manifestPath + ", oldManifestPath=" + oldManifestPath
                + ", this=" + this);
        // Moving from the null placeholder path to a real one sends no not-ready/ready notifications.
        boolean skip = "NULL_MANIFEST_PATH".equals(oldManifestPath) && LangUtils.hasValue(manifestPath);
        if (!skip) {
            backupNotReady(BackupNotReadyCode.MANIFEST_NOT_INITIALIZED);
        }
        mm.setNewManifestPath(manifestPath);
        if (isUsingForBackup()) {
            log.fine(msg("New manifest path; re-initializing."));
            mm.initialize();
        }
        // Out-of-space state is cleared for the new path even for a source not in use, and a
        // connected source is sent the clearing.
        setOutOfSpace(null);
        if (!skip) {
            backupReady(BackupNotReadyCode.MANIFEST_NOT_INITIALIZED);
        }
    }

    /**
     * Queues a PruneFileHistoriesWork and returns true for a source in use; otherwise returns
     * false without queuing.
     */
    public boolean pruneFileHistories() {
        if (isUsingForBackup()) {
            getBackupManager().enqueueBackupWork(new PruneFileHistoriesWork(this));
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Returns the data key from the server properties, or null both when none is stored and when
     * reading fails, so callers cannot tell the two apart.
     */
    public byte[] getDataKey() {
        try {
            BackupServerProperties props = getManifestMgr().getServerProperties();
            byte[] dataKey = props.getDataKey();
            if (dataKey != null) {
                return dataKey;
            }
            log.info(msg("No dataKey!"));
        }
        catch (Throwable e) {
            String msg = msg("Exception getting data key! " + e);
            log.log(Level.WARNING, msg, new DebugException(msg, e));
        }
        return null;
    }

    /* Restores and more get */

    private ManifestManager getManifestManager(long sourceId) {
        // Uses this source's manager for its own id and a related source's manager otherwise, then
        // requires initialize() to succeed on each call; a manager that fails is reported as null,
        // and an id with no related entry gives null without the warning.
        ManifestManager mgr = null;
        if (getSourceId() == sourceId) {
            mgr = super.getManifestMgr();
        }
        else {
            mgr = getRelatedManifestManager(sourceId);
        }
        if (mgr != null && !mgr.initialize()) {
            log.warning(msg("ManifestManager is NOT initialized for sourceId=" + sourceId));
            return null;
        }
        return mgr;
    }

    /**
     * Adds each identity in turn; a failure stops the loop and keeps the ones already added.
     */
    public void addRelatedSources(Collection<IBackupIdentity> sources) throws IOException {
        for (IBackupIdentity source : sources) {
            addRelatedSource(source);
        }
    }

    public void addRelatedSource(IBackupIdentity source) throws IOException {
        // Same key form that getRelatedManifestManager builds from a source id, so the identity's
        // guid is the id later queries pass in; a second identity with the same guid replaces the
        // first entry.
        String key = BackupId.getIdPair(source.getGuid(), getTargetId());
        synchronized (relatedSources) {
            if (finer()) log.finer(msg("Adding a related source=" + source));
            relatedSources.put(key, new RelatedSource(source));
        }
    }

    private ManifestManager getRelatedManifestManager(long sourceId) {
        String key = BackupId.getIdPair(sourceId, getTargetId());
        // This lookup is only for other sources; the assert, checked only with assertions enabled,
        // guards against this entity's own pair.
        assert !getIdPair().equals(key);
        ManifestManager manager;
        // getManager runs inside the map lock here, so lazy manager creation through this path
        // happens one caller at a time.
        synchronized (relatedSources) {
            RelatedSource entry = relatedSources.get(key);
            manager = entry != null ? entry.getManager() : null;
        }
        return manager;
    }

    /**
     * Works on a copy so the map lock is not held while managers are released; the entries stay in
     * the map.
     */
    private void closeRelatedSources() {
        Collection<RelatedSource> copy = getRelatedSources();
        for (RelatedSource related : copy) {
            related.closeManager();
        }
    }

    /**
     * Copy made under the lock; later changes to the map do not show in the returned list.
     */
    public Collection<RelatedSource> getRelatedSources() {
        ArrayList<RelatedSource> list;
        synchronized (relatedSources) {
            list = new ArrayList<RelatedSource>(relatedSources.values());
        }
        return list;
    }

    /**
     * Adds this manifest's size to those of related sources that have a manager; getManager may
     * create a manager here for a related source that had none.
     */
    public long getSizeOfAllRelatedManifests() throws IOException {
        long total = getManifestMgr().getManifestSize();
        Collection<RelatedSource> copy = getRelatedSources();
        for (RelatedSource related : copy) {
            ManifestManager relatedMgr = related.getManager();
            if (relatedMgr != null) {
                total += relatedMgr.getManifestSize();
            }
        }
        return total;
    }

    /**
     * Query pattern shared by the methods below: resolve the manager from the query's source id,
     * open its manifest, query, and close the manifest in finally. Without a usable manager or
     * manifest, the query data is marked NOT_INITIALIZED and an empty result is returned rather
     * than null.
     */
    public SecureFileVersionSet getChildrenFileVersions(BackupQueryData backupQueryData) throws IOException {
        if (finer()) logEnter("getChildrenFileVersions", "idPair=" + getIdPair() + ", backupQueryData="
                + backupQueryData);
        ManifestManager m = getManifestManager(backupQueryData.getSourceId());
        if (m != null) {
            Manifest manifest = m.openManifest();
            if (manifest != null) {
                try {
                    return manifest.getChildrenFileVersions(backupQueryData.getFileId(), backupQueryData.getTimestamp(),
                            backupQueryData.isIncludeDeleted());
                }
                finally {
                    m.closeManifest(manifest);
                }
            }
        }
        backupQueryData.setErrorCode(BackupQueryErrorCode.NOT_INITIALIZED);
        return new SecureFileVersionSet();
    }

    /**
     * Returns every version of the queried file, with the same NOT_INITIALIZED fallback and an
     * empty set.
     */
    public VersionSet getAllVersions(BackupQueryData backupQueryData) throws IOException {
        if (finer()) logEnter("getAllVersions", "idPair=" + getIdPair() + ", backupQueryData=" + backupQueryData);
        ManifestManager m = getManifestManager(backupQueryData.getSourceId());
        if (m != null) {
            Manifest manifest = m.openManifest();
            if (manifest != null) {
                try {
                    return manifest.getVersionSet(backupQueryData.getFileId());
                }
                finally {
                    m.closeManifest(manifest);
                }
            }
        }
        backupQueryData.setErrorCode(BackupQueryErrorCode.NOT_INITIALIZED);
        return new VersionSet();
    }

    /**
     * Keeps the versions no later than the query timestamp; any NOT_INITIALIZED mark comes from
     * getAllVersions.
     */
    public VersionSet getAllEarlierVersions(BackupQueryData backupQueryData) throws IOException {
        if (finer()) logEnter("getAllEarlierVersions", "idPair=" + getIdPair() + ", backupQueryData="
                + backupQueryData);
        VersionSet vs = new VersionSet();
        // A timestamp of 0 means no limit. Example: 0 becomes Long.MAX_VALUE and keeps every
        // version; 1000 keeps versions stamped 1000 or earlier.
        long timestamp = backupQueryData.getTimestamp() == 0 ? Long.MAX_VALUE : backupQueryData.getTimestamp();
        VersionSet tempSet = getAllVersions(backupQueryData);
        for (Version v : tempSet.getVersions()) {
            if (v.getTimestamp() <= timestamp) vs.add(v);
        }
        return vs;
    }

    public FileContents getFileContents(BackupQueryData backupQueryData) throws IOException {
        if (finer()) logEnter("getFileContents", "idPair=" + getIdPair() + ", backupQueryData=" + backupQueryData);
        ManifestManager m = getManifestManager(backupQueryData.getSourceId());
        if (m != null) {
            Manifest manifest = m.openManifest();
            if (manifest != null) {
                try {
                    return manifest.getFileContents(backupQueryData.getFileId(), backupQueryData.getTimestamp(),
                            backupQueryData.isIncludeDeleted());
                }
                finally {
                    m.closeManifest(manifest);
                }
            }
        }
        backupQueryData.setErrorCode(BackupQueryErrorCode.NOT_INITIALIZED);
        // The fallback still carries the queried file id in an otherwise empty FileContents.
        return new FileContents(backupQueryData.getFileId());
    }

    /**
     * Finds the closest version of every given file at the query timestamp within a single open of
     * the manifest.
     */
    public SecureFileVersionSet getClosestFileVersionForAll(BackupQueryData backupQueryData, Collection<FileId> fileIds)
            throws IOException {
        if (finer()) logEnter("getClosestFileVersionsForAll", "idPair=" + getIdPair() + ", backupQueryData="
                + backupQueryData + ", #fileIds=" + fileIds.size());
        ManifestManager m = getManifestManager(backupQueryData.getSourceId());
        if (m != null) {
            Manifest manifest = m.openManifest();
            if (manifest != null) {
                try {
                    return manifest.getClosestFileVersion(fileIds, backupQueryData.getTimestamp(),
                            backupQueryData.isIncludeDeleted());
                }
                finally {
                    m.closeManifest(manifest);
                }
            }
        }
        backupQueryData.setErrorCode(BackupQueryErrorCode.NOT_INITIALIZED);
        return new SecureFileVersionSet();
    }

    /**
     * Delegates with timestamp 0; with no query data to mark, failure shows only as a null result.
     */
    public SecureFileVersion getLatestFileVersion(FileId fileId, long sourceId) throws IOException {
        if (finer()) logEnter("getLatestFileVersion", "idPair=" + getIdPair() + ", fileId=" + fileId + ", sourceId="
                + sourceId);
        return getFileVersion(fileId, sourceId, 0);
    }
    
    /**
     * Returns the closest version at the timestamp, or null when no manager or manifest is
     * available.
     */
    public SecureFileVersion getFileVersion(FileId fileId, long sourceId, long timestamp) throws IOException {
        if (finer()) logEnter("getLatestFileVersion", "idPair=" + getIdPair() + ", fileId=" + fileId + ", sourceId="
                + sourceId);
        ManifestManager m = getManifestManager(sourceId);
        if (m != null) {
            Manifest manifest = m.openManifest();
            if (manifest != null) {
                try {
                    return manifest.getClosestFileVersion(fileId, timestamp);
                }
                finally {
                    m.closeManifest(manifest);
                }
            }
        }
        return null;
    }    

    /**
     * Searches only this source's own manifest; the source id in the query data is not used, and
     * the cipher is passed to the manifest's search.
     */
    public SecureFileVersionSet searchFileVersions(BackupQueryData backupQueryData, String searchRegex, Blowfish128 cipher)
            throws IOException, CryptoException {
        if (finer()) logEnter("searchFileVersions", "idPair=" + getIdPair() + ", searchRegex=" + searchRegex
                + ", backupQueryData=" + backupQueryData);
        Manifest manifest = getManifestMgr().openManifest();
        if (manifest != null) {
            try {
                SecureFileVersionSet set = manifest.searchForFileVersions(searchRegex, backupQueryData.getTimestamp(),
                        backupQueryData.isIncludeDeleted(), cipher);
                return set;
            }
            finally {
                getManifestMgr().closeManifest(manifest);
            }
        }
        backupQueryData.setErrorCode(BackupQueryErrorCode.NOT_INITIALIZED);
        return new SecureFileVersionSet();
    }

    /**
     * Streams the file ids and encrypted paths of a related source's manifest to the connected
     * source in batches, leaving out resource files; the last message carries true as its second
     * argument. If there is no manager, the manifest is older than version 4 or cannot be opened,
     * one empty message with true is sent. An exception closes the session.
     */
    public void sendRelatedPaths(long sourceId) {
        try {
            boolean sendEmpty = true;
            ManifestManager mgr = getRelatedManifestManager(sourceId);
            if (mgr != null) {
                if (mgr.getProperties().getManifestVersion() < 4) {
                    log.info("sendRelatedPaths(): Manifest is NOT version 4...return empty list - " + this);
                }
                else {
                    Manifest manifest = mgr.openManifest();
                    if (manifest != null) {
                        try {
                            Stopwatch st = new Stopwatch();
                            log.fine(msg("Sending related paths for sourceId=" + sourceId));
                            // get paths
                            FileManifest fileManifest = manifest.getFileManifest();
                            // The count includes skipped resource files, so the logged total is
                            // entries read, not paths sent.
                            int count = 0;
                            long batchLen = 0;
                            // set the batch size to a non-zero initial capacity
                            Collection<SecureBackupFilePaths.BackupFilePathData> data = new ArrayList<SecureBackupFilePaths.BackupFilePathData>(
                                    2000);
                            IOIterator<FileManifest.FileManifestEntry> iter = fileManifest.fileManifestEntryIterator();
                            while (iter.hasNext()) {
                                // A disconnect returns at once: no final message goes out, the
                                // finally block closes the manifest, and the empty-list send below
                                // is skipped.
                                if (!isConnected()) {
                                    log.info(msg("sendRelatedPaths: disconnected!"));
                                    return;
                                }
                                FileManifest.FileManifestEntry entry = iter.next();
                                count++;
                                SecureBackupFile backupFile = entry.getSecureFileVersion().getBackupFile();
                                // resource files are skipped
                                if (!backupFile.isResourceFile()) {
                                    FileId fileId = backupFile.getFileId();
                                    byte[] encPathBytes = backupFile.getEncPathBytes();
                                    // Example: entries of 1,000 bytes reach 524,000 after 524
                                    // entries, still below 524,288 (512 KiB); the 525th brings
                                    // 525,000, so the batch goes out with false and the list and
                                    // length start over.
                                    batchLen += fileId.length() + encPathBytes.length;
                                    data.add(new SecureBackupFilePaths.BackupFilePathData(fileId, encPathBytes));
                                    if (batchLen >= 524288L) {
                                        log.fine(msg("Sending batch of related paths - sourceId=" + sourceId
                                                + ", count=" + count + ", batchLen=" + batchLen));
                                        sendMessage(new RelatedPathsDataMessage(data, false, sourceId));
                                        data.clear();
                                        batchLen = 0;
                                    }
                                }
                            }
                            // The remainder goes out as the final batch; it is empty if the last
                            // entry completed a batch or every entry was a resource file.
                            sendMessage(new RelatedPathsDataMessage(data, true, sourceId));
                            sendEmpty = false;
                            log.fine(msg("DONE sending related paths - time(ms)=" + st.stop() + ", sourceId=" + sourceId
                                    + ", " + "#fileIds=" + count));
                        }
                        finally {
                            mgr.closeManifest(manifest);
                        }
                    }
                }
            }
            if (sendEmpty) {
                // send an empty list if we didn't send any data.
                sendMessage(new RelatedPathsDataMessage(new ArrayList(0), true, sourceId));
            }
        }
        catch (Throwable e) {
            logAndCloseWithManifestCheck("Exception sending related paths! - e=" + e, e);
        }
    }

    /**
     * Synchronized so two callers cannot both find the flag unset; the queued work re-runs
     * checkManifestInitialization.
     */
    public synchronized void migrateManifest() {
        if (!migrationEnqueued) {
            getBackupManager().enqueueBackupWork(new MigrateManifestWork(this));
            migrationEnqueued = true;
        }
    }

    /**
     * Capacity details appear only for destinations that are not hosted, and related-source keys
     * only when FINER logging is enabled.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(super.toString());
        if (!super.getBackupManager().isHostedDestination()) {
            sb.append(", capacityManager=").append(capacityManager);
        }
        if (remoteRestoreQueue != null) sb.append(", remoteRestoreQueue=").append(remoteRestoreQueue);
        if (localRestoreQueue != null) sb.append(", localRestoreQueue=").append(localRestoreQueue);
        if (log.isLoggable(Level.FINER)) {
            synchronized (relatedSources) {
                sb.append(", ").append(relatedSources.keySet());
            }
        }
        sb.append("]");
        return sb.toString();
    }

    /**
     * Logs method entry through Logger.entering with a fixed class name and this entity's id pair.
     */
    private void logEnter(String method, Object obj) {
        log.entering("BackupSource", method, getIdPair() + ": " + obj);
    }

    // -----------------------------------------------------------------------------------------------------------------
    public class RelatedSource {

        /**
         * Identity whose guid both keys the map entry and locates the related manifest.
         */
        private final IBackupIdentity source;
        /**
         * Null until getManager creates it.
         */
        private ManifestManager manager;

        protected RelatedSource(IBackupIdentity source) {
            this.source = source;
        }

        public IBackupIdentity getSource() {
            return source;
        }

        /**
         * Builds the manager on first use from the identity's manifest path, this source's manager
         * class, the backup manager's soft-delete and data-file-size settings, and this target id.
         * A missing path leaves the field null, so the next call tries again.
         */
        public ManifestManager getManager() {
            if (manager == null) {
                // lazy init manifest manager
                String manifestPath = getBackupManager().buildManifestPath(source);
                if (LangUtils.hasValue(manifestPath)) {
                    Class<? extends ManifestManager> managerClass = getManifestMgr().getConfig()
                            .getManifestManagerClass();
                    boolean softDeleteOfFiles = BackupSource.this.getBackupManager().getConfig().softDeleteOfFiles
                            .getValue().booleanValue();
                    long blockArchiveDataFileSize = BackupSource.this.getBackupManager().getConfig().blockArchiveDataFileSize
                            .getValue().longValue();
                    ManifestConfiguration config = new ManifestConfiguration(managerClass, manifestPath,
                            source.getGuid(), getTargetId(), false, softDeleteOfFiles, blockArchiveDataFileSize);
                    manager = ManifestManager.getInstance(config);
                }
                else {
                    log.warning(msg("Related source doesn't have a manifestPath! " + this));
                }
                log.fine(msg("Created related manager manager - " + this));
            }
            return manager;
        }

        /**
         * Releases the manager only if one was ever created.
         */
        public void closeManager() {
            if (manager != null) {
                if (log.isLoggable(Level.FINE)) log.fine(msg("Closing related manifest manager - " + this));
                manager.release();
            }
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder("RS[");
            sb.append(source.getGuid());
            if (manager != null) sb.append(", ").append(manager);
            sb.append("]");
            return sb.toString();
        }
    }

    /**
     * Compacts this source's file manifest outside a reduce, publishing maintenance stats before
     * and after so the state is visible while it runs.
     */
    public class PruneFileHistoriesWork extends ABackupWork {

        public PruneFileHistoriesWork(BackupEntity backupEntity) {
            super(backupEntity);
        }

        @Override
        public int getPriority() {
            // Lowest int priority; MigrateManifestWork uses 150.
            return Integer.MIN_VALUE;
        }

        @Override
        public void performWork() {
            ManifestManager mgr = BackupSource.this.getManifestMgr();
            Manifest manifest = mgr.openManifest();
            if (manifest != null) {
                try {
                    // Skipped while a reduce is already under way; the manifest is still closed in
                    // finally.
                    if (mgr.getProperties().isReducing()) {
                        BackupSource.log.warning("ALREADY REDUCING! Skipping FMF Pruning! " + BackupSource.this);
                        return;
                    }
                    ArchiveMaintenanceStats stats = new ArchiveMaintenanceStats(BackupSource.this.getSourceId(),
                            BackupSource.this.getTargetId());
                    // Published as running STEP_3_COMPACT_FILES before compaction starts.
                    stats.setRunning(true);
                    stats.setReduceState(BackupArchiveProperties.ReduceState.STEP_3_COMPACT_FILES);
                    BackupSource.this.setArchiveMaintenanceStats(stats);

                    FileManifest.CompactFileManifestNowRule rule = new FileManifest.CompactFileManifestNowRule();
                    FileManifest fmf = manifest.getFileManifest();

                    final Throttler.ThrottlerInstance ti = BackupSource.this.getThrottlerInstance();
                    // increment does nothing; each check call is handed to this entity's throttler
                    // instance, and any ControlException it throws reaches compact.
                    ProgressControl c = new ProgressControl() {
                        @Override
                        public void increment() throws ControlException {
                        }

                        @Override
                        public void check() throws ControlException {
                            ti.check();
                        }
                    };
                    fmf.compact(rule, c);

                    // After compaction the same stats object is turned off and published again.
                    stats.setRunning(false);
                    stats.setReduceState(BackupArchiveProperties.ReduceState.OFF);
                    BackupSource.this.setArchiveMaintenanceStats(stats);
                }
                catch (Throwable e) {
                    DebugException d = new DebugException("Exception Pruning FMF! " + e + ", " + BackupSource.this, e);
                    BackupSource.log.log(Level.WARNING, d.getMessage(), d);
                }
                finally {
                    // Runs on every path once the manifest opened: the manifest is closed and the
                    // manager's files closed if unused.
                    mgr.closeManifest(manifest);
                    mgr.closeFilesIfUnused();
                }
            }
            else {
                BackupSource.log.info("Failed to open the Manifest for Pruning FMF...skipping. " + BackupSource.this);
            }
        }
    }

    /**
     * Queued by migrateManifest at priority 150; its work is a fresh initialization check on this
     * source.
     */
    public class MigrateManifestWork extends ABackupWork {

        public MigrateManifestWork(BackupEntity backupEntity) {
            super(backupEntity);
        }

        @Override
        public int getPriority() {
            return 150;
        }

        @Override
        public void performWork() {
            BackupSource.this.checkManifestInitialization();
        }
    }

}
