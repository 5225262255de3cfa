/*
 * Holds one backup pairing's state on this computer: the source and target identities, a
 * ManifestManager built in the constructor from the TargetBackupManager's config, the session to
 * the other side, and timers for sync, rates and restores. Most status lives in the manager's
 * BackupStats, which getStats returns, so setters here mostly write through to it. Sessions come
 * in through connect, become usable after authorize, and leave through disconnect, closeSession or
 * closeEntity, each of which drops the per-connection state via reset. Restore and transfer rates
 * are measured against baselines kept in fields and written back into the stats.
 */
package com.renrilin.backup;

import com.renrilin.backup.event.IBackupEvent;
import com.renrilin.backup.event.restore.RestoreStartedEvent;
import com.renrilin.backup.event.restore.RestoreStoppedEvent;
import com.renrilin.backup.identity.IBackupIdentity;
import com.renrilin.backup.manifest.BackupArchiveProperties;
import com.renrilin.backup.manifest.FileManifest;
import com.renrilin.backup.manifest.Manifest;
import com.renrilin.backup.manifest.ManifestConfiguration;
import com.renrilin.backup.manifest.ManifestManager;
import com.renrilin.backup.manifest.OutOfSpaceStats;
import com.renrilin.backup.manifest.SecureFileVersion;
import com.renrilin.backup.manifest.SyncHandler;
import com.renrilin.backup.manifest.maintenance.ArchiveMaintenanceStats;
import com.renrilin.backup.restore.RestoreJob;
import com.renrilin.backup.restore.RestoreResult;
import com.renrilin.backup.restore.RestoreStats;
import com.renrilin.backup.save.BackupData;
import com.renrilin.backup.save.BackupStats;
import com.renrilin.crypto.Blowfish128;
import com.renrilin.exception.DebugException;
import com.renrilin.messaging.IMessage;
import com.renrilin.messaging.MessageException;
import com.renrilin.messaging.MessagingClosed;
import com.renrilin.messaging.Session;
import com.renrilin.utils.MathUtils;
import com.renrilin.utils.Throttler;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * One side's view of a backup between a source and a target computer: the archive (through its
 * manifest manager), the stats, the session to the other computer and the manifest sync.
 * BackupSource is the target's view of a source, BackupTarget the source's view of a target.
 */
public abstract class BackupEntity {

    /**
     * Shared by all entities; msg prefixes each line with the id pair and the entity's toString.
     */
    private static final Logger log = Logger.getLogger(BackupEntity.class.getName());

    /**
     * Minimum time in ms between two rate calculations.
     */
    private static final long RATE_INTERVAL = 5000L;

    /**
     * Supplies the config, throttler, event sending and manifest manager class, and stays fixed
     * for the entity's life.
     */
    private final TargetBackupManager backupManager;
    private final IBackupIdentity source;
    private final IBackupIdentity target;
    /**
     * Obtained through ManifestManager.getInstance from the configuration built in the
     * constructor, and released in closeEntity.
     */
    private final ManifestManager manifestMgr;
    private final Throttler.ThrottlerInstance throttlerInstance;

    /**
     * Volatile so that readers outside the synchronized connect and disconnect see the current
     * session; readers copy it to a local first so a concurrent disconnect cannot null it between
     * the check and the use.
     */
    private volatile Session session;
    /**
     * Set by authorize and cleared by reset; isAuthorized also requires an open session.
     */
    private volatile boolean authorized;
    private long connectTime;
    private boolean usingForBackup;
    /**
     * Starts at construction time, is moved to the connect time by connect, and is moved to now by
     * setReadyCheckTime.
     */
    private long readyCheckTime = System.currentTimeMillis();
    private long validateTime;
    /**
     * Only logged when it changes; what each value means is up to the callers.
     */
    private byte keepBlockState;
    private long lastShouldRunMaintenanceTimestamp;
    /**
     * Created lazily by getSyncHandler under the entity's lock.
     */
    private SyncHandler syncHandler;
    /**
     * Replaced by a new object at each restoreStarted and null before the first; the restore
     * methods skip their updates while it is null.
     */
    private RestoreStats remoteRestoreStats;
    /**
     * When the running restore started and the bytes it had restored then: its rate (a target's
     * receive rate, the send rate of a restore to the other computer) is the bytes restored since
     * over the time since.
     */
    private long restoreRateTimestamp;
    private long restoreRateBytes;

    /**
     * Baseline for gatherRate, holding the time and byte count of the last rate calculation; a
     * rateTimestamp of 0 means there is no baseline yet.
     */
    private long rateTimestamp;
    private long rateBytes;

    /**
     * Reads soft delete and the block archive data file size from the backup config; whether this
     * is a BackupTarget tells the manifest configuration which side this entity is.
     */
    protected BackupEntity(BackupEntityContext context, boolean usingForBackup) {
        this.backupManager = context.getBackupManager();
        this.source = context.getSource();
        this.target = context.getTarget();
        this.usingForBackup = usingForBackup;
        BackupConfig config = backupManager.getConfig();
        boolean softDelete = config.softDeleteOfFiles.getValue().booleanValue();
        long blockArchiveDataFileSize = config.blockArchiveDataFileSize.getValue().longValue();
        ManifestConfiguration manifestConfig = new ManifestConfiguration(backupManager.getManifestManagerClass(),
                context.getManifestPath(), source.getGuid(), target.getGuid(), this instanceof BackupTarget, softDelete,
                blockArchiveDataFileSize);
        manifestConfig.setUsingForBackup(usingForBackup);
        // Built after the configuration carries the using-for-backup flag, so the manager sees it
        // from the start.
        this.manifestMgr = ManifestManager.getInstance(manifestConfig);
        this.throttlerInstance = backupManager.getThrottler().getInstance();
        // getStats reads through manifestMgr, so this line must come after that field is set.
        getStats().setSelectedForBackup(usingForBackup);
    }

    // ---------------------------------------------------------------------------------------------
    // Identity
    // ---------------------------------------------------------------------------------------------

    public TargetBackupManager getBackupManager() {
        return backupManager;
    }

    public ManifestManager getManifestMgr() {
        return manifestMgr;
    }

    public IBackupIdentity getSource() {
        return source;
    }

    public IBackupIdentity getTarget() {
        return target;
    }

    public long getSourceId() {
        return source.getGuid();
    }

    public long getTargetId() {
        return target.getGuid();
    }

    public String getIdPair() {
        return BackupId.getIdPair(getSourceId(), getTargetId());
    }

    /**
     * @return true for the source's view of a target (BackupTarget)
     */
    public boolean isBackupTarget() {
        return false;
    }

    /**
     * @return the guid of the computer at the other end
     */
    public long getRemoteId() {
        // When isBackupTarget is true the far end is the target; otherwise it is the source.
        return isBackupTarget() ? getTargetId() : getSourceId();
    }

    /**
     * @return true when the computer backs up to itself
     */
    public boolean isSameIdentity() {
        return getSourceId() == getTargetId();
    }

    public boolean isChild() {
        return source.isChild() || target.isChild();
    }

    public BackupStats getStats() {
        return manifestMgr.getStats();
    }

    public Throttler.ThrottlerInstance getThrottlerInstance() {
        return throttlerInstance;
    }

    // ---------------------------------------------------------------------------------------------
    // Session
    // ---------------------------------------------------------------------------------------------

    /**
     * Attaches the session to the other computer; a previous, different session is closed.
     */
    synchronized void connect(Session session) {
        // Runs under the entity's lock; connecting the same session again only refreshes the
        // times.
        Session old = this.session;
        if (old != null && old != session) {
            log.info(msg("Replacing session " + old.getSessionId() + " with " + session.getSessionId()));
            // The old session is closed, and reset clears authorization, closes the sync handler
            // and clears the validating flag, so the new session must be authorized again.
            old.close();
            reset();
        }
        this.session = session;
        this.connectTime = System.currentTimeMillis();
        // Ready checks are timed from the new connection.
        this.readyCheckTime = this.connectTime;
    }

    void authorize() {
        this.authorized = true;
    }

    public boolean isAuthorized() {
        // For example, an entity that was authorized but whose session has since closed gives
        // false.
        return authorized && isConnected();
    }

    public Session getSession() {
        return session;
    }

    public long getSessionId() {
        Session s = session;
        // -1 stands for no session.
        return s != null ? s.getSessionId() : -1;
    }

    public long getConnectTime() {
        return connectTime;
    }

    public boolean isConnected() {
        Session s = session;
        return s != null && !s.isClosed();
    }

    public boolean isDirect() {
        Session s = session;
        return s != null && s.isDirect();
    }

    public boolean isSiteLocal() {
        Session s = session;
        return s != null && s.isSiteLocal();
    }

    /**
     * @return true when the other computer is close: the same process or the same site
     */
    public boolean isNear() {
        // True even with no session when source and target share a guid.
        return isSameIdentity() || isDirect() || isSiteLocal();
    }

    /**
     * Detaches the session when it is the entity's current one.
     *
     * @return true when it was
     */
    public synchronized boolean disconnect(Session session) {
        // Only the current session is detached; a stale session from an earlier connect returns
        // false and leaves the state alone, and null always returns false.
        if (session != null && session == this.session) {
            log.info(msg("Disconnecting session " + session.getSessionId()));
            // reset runs before the field is cleared, while the lock is still held.
            reset();
            this.session = null;
            return true;
        }
        return false;
    }

    public void closeSession() {
        // Copied to a local because the field may change; the session is closed first, then
        // detached only if it is still current.
        Session s = session;
        if (s != null) {
            s.close();
            disconnect(s);
        }
    }

    /**
     * Clears the state that belongs to a connection.
     */
    protected void reset() {
        authorized = false;
        closeSyncHandler();
        getStats().setValidating(false);
    }

    /**
     * Ends the entity for good: the session is closed and the manager released (the last user closes the archive
     * files), so an entity made again for the archive gets a new manager.
     */
    public void closeEntity() {
        // The session closes first, which resets and closes the sync handler; the sync handler is
        // then closed again for the case with no open session, and the manager is released last.
        closeSession();
        closeSyncHandler();
        manifestMgr.release();
    }

    public void sendMessage(IMessage message) throws MessageException {
        Session s = session;
        // Throws MessagingClosed instead of sending when there is no session or it has closed.
        if (s == null || s.isClosed()) {
            throw new MessagingClosed("No open session to send " + message + "; " + this);
        }
        s.sendMessage(message);
    }

    public void sendEvent(IBackupEvent event) {
        // Events go through the backup manager rather than the session.
        backupManager.sendEvent(event);
    }

    public void logAndClose(String message, Throwable e) {
        log.log(Level.WARNING, msg(message + " " + e), e);
        closeSession();
    }

    /**
     * Like logAndClose; a corrupt file manifest is also flagged for repair by maintenance.
     */
    public void logAndCloseWithManifestCheck(String message, Throwable e) {
        // Walks the cause chain, so a CorruptFileManifestException wrapped at any depth is found;
        // only the first match is acted on.
        for (Throwable t = e; t != null; t = t.getCause()) {
            if (t instanceof FileManifest.CorruptFileManifestException) {
                try {
                    // Reads the properties without initializing the archive; when this returns
                    // null, nothing is flagged.
                    BackupArchiveProperties props = manifestMgr.getPropertiesWithoutInitializing();
                    if (props != null) {
                        log.warning(msg("Corrupt file manifest, repair needed. " + t));
                        props.setFmfRepairNeeded(true).store();
                    }
                }
                catch (Throwable e2) {
                    log.warning(msg("Unable to flag file manifest repair! " + e2));
                }
                break;
            }
        }
        logAndClose(message, e);
    }

    // ---------------------------------------------------------------------------------------------
    // Backup state
    // ---------------------------------------------------------------------------------------------

    public boolean isUsingForBackup() {
        return usingForBackup;
    }

    /**
     * @param okToDeleteManifest when no longer used, whether the archive may be deleted
     * @return true when the setting changed
     */
    public synchronized boolean setUsingForBackup(boolean usingForBackup, boolean okToDeleteManifest) {
        if (this.usingForBackup == usingForBackup) {
            return false;
        }
        log.info(msg("Using for backup changed to " + usingForBackup + ", okToDeleteManifest=" + okToDeleteManifest));
        this.usingForBackup = usingForBackup;
        // The manifest configuration and the stats are updated along with the field, so the
        // manager and the stats report the same flag.
        manifestMgr.getConfig().setUsingForBackup(usingForBackup);
        getStats().setSelectedForBackup(usingForBackup);
        // Deletion happens only when switching off, when the caller allows it, and when archive
        // properties exist.
        if (!usingForBackup && okToDeleteManifest && manifestMgr.propertiesExists()) {
            manifestMgr.delete();
        }
        return true;
    }

    public boolean isBackupReady() {
        return getStats().isBackupReady();
    }

    /**
     * Marks backup ready again; the code is the reason that no longer holds.
     */
    public void backupReady(BackupNotReadyCode notReadyCode) {
        getStats().setBackupNotReadyCode(null);
    }

    public void backupNotReady(BackupNotReadyCode notReadyCode) {
        // A null code is recorded as NOT_AVAILABLE, so this method never records not-ready without
        // a code.
        getStats().setBackupNotReadyCode(notReadyCode != null ? notReadyCode : BackupNotReadyCode.NOT_AVAILABLE);
    }

    public boolean isBackingUp() {
        return getStats().isBackingUp();
    }

    public void backupStarted() {
        log.info(msg("Backup started"));
        BackupStats stats = getStats();
        stats.setBackingUp(true);
        // The session stopwatch restarts for each backup.
        stats.getSessionStopwatch().reset();
    }

    public void backupStopped(BackupStopCode stopCode) {
        log.info(msg("Backup stopped - stopCode=" + stopCode));
        getStats().setBackingUp(false);
        // A stopped backup records the last backup time just as a completed one does.
        setLastBackupTimestamp();
    }

    public void backupCompleted() {
        log.info(msg("Backup completed"));
        getStats().setBackingUp(false);
        setLastBackupTimestamp();
    }

    private void setLastBackupTimestamp() {
        long now = System.currentTimeMillis();
        getStats().setLastBackupTimestamp(now);
        // The same time is written into the archive properties and stored when they exist;
        // otherwise only the stats hold it.
        BackupArchiveProperties props = manifestMgr.getPropertiesWithoutInitializing();
        if (props != null) {
            props.setLastBackupTimestamp(now);
            props.store();
        }
    }

    /**
     * @return true while the entity is backing up, validating or restoring
     */
    public boolean isInUse() {
        // performPeriodicCheck uses this to decide whether the archive files may be closed.
        return isBackingUp() || isValidating() || isRemoteRestoring();
    }

    /**
     * Initializes the archive when it is used for backup.
     *
     * @return true when the archive is initialized
     */
    public boolean checkManifestInitialization() {
        // For example, an entity not used for backup and with no properties gives false without
        // touching the archive; when it is used for backup or properties exist, the result comes
        // from initialize.
        if (!usingForBackup && !manifestMgr.propertiesExists()) {
            return false;
        }
        return manifestMgr.initialize();
    }

    /**
     * Runs regularly: an archive that is not in use gets its files closed.
     */
    public void performPeriodicCheck() {
        // Files stay open while backing up, validating or remote restoring, and during
        // maintenance.
        if (!isInUse() && !isArchiveBeingMaintained()) {
            manifestMgr.closeFilesIfUnused();
        }
    }

    public long getReadyCheckTime() {
        return readyCheckTime;
    }

    public void setReadyCheckTime() {
        readyCheckTime = System.currentTimeMillis();
    }

    public boolean isValidating() {
        return getStats().isValidating();
    }

    public void setValidating(boolean validating) {
        getStats().setValidating(validating);
    }

    public long getValidateTime() {
        return validateTime;
    }

    /**
     * Records sync activity, so a stalled sync can be told apart from a running one.
     */
    public void setValidateTime() {
        validateTime = System.currentTimeMillis();
    }

    public byte getKeepBlockState() {
        return keepBlockState;
    }

    public void setKeepBlockState(byte keepBlockState, String reason) {
        // Logs only transitions, with the reason, and stores the value either way.
        if (this.keepBlockState != keepBlockState) {
            log.info(msg("Keep block state " + this.keepBlockState + " -> " + keepBlockState + "; " + reason));
        }
        this.keepBlockState = keepBlockState;
    }

    public synchronized SyncHandler getSyncHandler() {
        // Creating the handler inside the synchronized method makes concurrent callers share one
        // handler.
        if (syncHandler == null) {
            syncHandler = new SyncHandler(this);
        }
        return syncHandler;
    }

    public synchronized void closeSyncHandler() {
        if (syncHandler != null) {
            syncHandler.close();
        }
    }

    /**
     * Clears the archive: a BackupSource the one it keeps, a BackupTarget asks its destination to.
     */
    public abstract void clearManifest();

    // ---------------------------------------------------------------------------------------------
    // Space and maintenance
    // ---------------------------------------------------------------------------------------------

    /**
     * @param outOfSpaceStats null when there is space again
     * @return true when the out-of-space state changed
     */
    public boolean setOutOfSpace(OutOfSpaceStats outOfSpaceStats) {
        BackupStats stats = getStats();
        OutOfSpaceStats old = stats.getOutOfSpace();
        // For example, old null and new null is no change, and old null with new stats is a
        // change; with old stats, equal new stats is no change, while a different or null value is
        // a change as OutOfSpaceStats.equals decides.
        boolean changed = old == null ? outOfSpaceStats != null : !old.equals(outOfSpaceStats);
        // The new value is stored even when unchanged, replacing the old object.
        stats.setOutOfSpace(outOfSpaceStats);
        if (changed) {
            log.info(msg("Out of space changed to " + outOfSpaceStats));
        }
        return changed;
    }

    public ArchiveMaintenanceStats getArchiveMaintenanceStats() {
        return getStats().getArchiveMaintenanceStats();
    }

    public void setArchiveMaintenanceStats(ArchiveMaintenanceStats stats) {
        getStats().setArchiveMaintenanceStats(stats);
    }

    public boolean isArchiveBeingMaintained() {
        ArchiveMaintenanceStats stats = getArchiveMaintenanceStats();
        // Having no maintenance stats counts as not being maintained.
        return stats != null && stats.isRunning();
    }

    public long getLastShouldRunMaintenanceTimestamp() {
        return lastShouldRunMaintenanceTimestamp;
    }

    public void setLastShouldRunMaintenanceTimestamp(long timestamp) {
        this.lastShouldRunMaintenanceTimestamp = timestamp;
    }

    // ---------------------------------------------------------------------------------------------
    // Restore to the other computer
    // ---------------------------------------------------------------------------------------------

    public void restoreStarted(RestoreJob job) {
        // A fresh stats object is made for each restore, built and marked restoring before it is
        // stored in the field.
        RestoreStats stats = new RestoreStats(getSourceId(), getTargetId(), isBackupTarget());
        stats.init(job);
        stats.restoring();
        remoteRestoreStats = stats;
        // Takes the rate baseline from this new object's restored byte count.
        restoreRateStarted(stats);
        log.info(msg("Restore started " + job));
        // Listeners hear of the restore only after the stats and the baseline are in place.
        sendEvent(new RestoreStartedEvent(this, job));
    }

    public void restoreStopped(RestoreJob job) {
        if (remoteRestoreStats != null) {
            remoteRestoreStats.stopped(job);
        }
        log.info(msg("Restore stopped " + job));
        // The event carries the current stats object, which is null if no restore has started
        // before.
        sendEvent(new RestoreStoppedEvent(this, remoteRestoreStats, job));
    }

    public RestoreStats getRemoteRestoreStats() {
        return remoteRestoreStats;
    }

    public boolean isRemoteRestoring() {
        RestoreStats stats = remoteRestoreStats;
        return stats != null && stats.isRestoring();
    }

    public void fileRestoreStarted(SecureFileVersion fileVersion) {
        if (log.isLoggable(Level.FINER)) log.finer(msg("File restore started " + fileVersion));
    }

    public void fileRestoreDone(SecureFileVersion fileVersion) {
        if (remoteRestoreStats != null) {
            remoteRestoreStats.fileRestoreDone(fileVersion);
        }
    }

    public void fileRestoreFailed(SecureFileVersion fileVersion, RestoreResult result) {
        if (remoteRestoreStats != null) {
            // Without a result from the caller, a failed result named by the file id in hex and
            // marked problem-unknown is recorded instead.
            remoteRestoreStats.addProblemResult(result != null ? result
                    : new RestoreResult(false, fileVersion.getFileId().asHex()).setProblemUnknown());
        }
    }

    public void restoreBackupData(BackupData backupData) {
        if (remoteRestoreStats != null) {
            remoteRestoreStats.restoreBackupData(backupData);
            // Each batch of restored data also refreshes the send rate in the restore stats.
            remoteRestoreStats.setSendRateInBytesPerSec(restoreRate(remoteRestoreStats));
        }
    }

    /** The running restore starts from the stats' bytes restored now. */
    protected void restoreRateStarted(RestoreStats stats) {
        restoreRateTimestamp = System.currentTimeMillis();
        restoreRateBytes = stats.getNumBytesRestored();
    }

    /** The running restore's rate in bytes a second. */
    protected double restoreRate(RestoreStats stats) {
        // Passes the bytes restored since restoreRateStarted and the ms elapsed since then to
        // MathUtils.getRate; for example, 1,000,000 bytes at the start and 3,000,000 four seconds
        // later pass 2,000,000 and 4,000.
        return MathUtils.getRate(stats.getNumBytesRestored() - restoreRateBytes,
                System.currentTimeMillis() - restoreRateTimestamp);
    }

    // ---------------------------------------------------------------------------------------------
    // Rates
    // ---------------------------------------------------------------------------------------------

    /**
     * Updates the transfer rate in the stats, at most every few seconds: bytes sent for a
     * BackupTarget, bytes received for a BackupSource.
     */
    public void gatherRate() {
        long now = System.currentTimeMillis();
        BackupStats stats = getStats();
        // A target counts the bytes sent in this session; a source counts the bytes of its receive
        // duration.
        long bytes = isBackupTarget() ? stats.getSessionActualBytesSent() : stats.getReceiveDuration().getBytes();
        // The first call only sets the baseline and reports nothing.
        if (rateTimestamp == 0) {
            rateTimestamp = now;
            rateBytes = bytes;
            return;
        }
        long elapsed = now - rateTimestamp;
        // Under RATE_INTERVAL nothing changes, so the baseline stays and the next window covers
        // the whole elapsed time.
        if (elapsed >= RATE_INTERVAL) {
            // For example, 10,000,000 bytes at the baseline and 15,000,000 after 5,000 ms gives
            // 5,000,000 * 1000 / 5000 = 1,000,000 bytes a second; a count lower than the baseline
            // gives 0 instead of a negative rate.
            double rate = bytes >= rateBytes ? (bytes - rateBytes) * 1000.0 / elapsed : 0.0;
            if (isBackupTarget()) {
                stats.setSendRateInBytesPerSec(rate);
            }
            else {
                stats.setReceiveRateInBytesPerSec(rate);
            }
            // The baseline moves to now on every calculation, including a zero one.
            rateTimestamp = now;
            rateBytes = bytes;
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Diagnostics
    // ---------------------------------------------------------------------------------------------

    /**
     * Dumps the manifest files to csv files beside them.
     *
     * @param decrypt whether paths are decrypted (only where the key is known)
     */
    public void dumpManifest(long timestamp, boolean details, boolean decrypt) {
        // Each diagnostic below opens the manifest, does its work, logs any Throwable as a
        // DebugException warning, and closes the manifest in finally; a null manifest is only
        // logged.
        Manifest manifest = manifestMgr.openManifest();
        if (manifest == null) {
            log.info(msg("dumpManifest: manifest not available"));
            return;
        }
        try {
            Blowfish128 cipher = null;
            // A cipher is supplied only when decrypt is set and the backup manager is a
            // BackupManager; otherwise dump gets null.
            if (decrypt && backupManager instanceof BackupManager) {
                cipher = ((BackupManager) backupManager).getCipher128();
            }
            manifest.dump(timestamp, details, cipher);
        }
        catch (Throwable e) {
            DebugException d = new DebugException(msg("Exception dumping manifest! " + e), e);
            log.log(Level.WARNING, d.getMessage(), d);
        }
        finally {
            manifestMgr.closeManifest(manifest);
        }
    }

    public void diagnoseBlockManifest(boolean verifyChecksums, boolean dumpToCSV) {
        Manifest manifest = manifestMgr.openManifest();
        if (manifest == null) {
            log.info(msg("diagnoseBlockManifest: manifest not available"));
            return;
        }
        try {
            // Runs under this entity's throttler instance.
            manifest.diagnoseBlockManifest(verifyChecksums, dumpToCSV, throttlerInstance);
        }
        catch (Throwable e) {
            DebugException d = new DebugException(msg("Exception diagnosing block manifest! " + e), e);
            log.log(Level.WARNING, d.getMessage(), d);
        }
        finally {
            manifestMgr.closeManifest(manifest);
        }
    }

    /**
     * Verifies (and repairs) the block manifest; deep also checks the block data.
     */
    public void verifyBlockManifest(boolean deep) {
        Manifest manifest = manifestMgr.openManifest();
        if (manifest == null) {
            log.info(msg("verifyBlockManifest: manifest not available"));
            return;
        }
        try {
            // The second verify argument is passed as null; numBad is the count returned, and it
            // is logged.
            long numBad = manifest.getBlockManifest().verify(deep, null);
            log.info(msg("Verified block manifest - deep=" + deep + ", numBad=" + numBad));
        }
        catch (Throwable e) {
            DebugException d = new DebugException(msg("Exception verifying block manifest! " + e), e);
            log.log(Level.WARNING, d.getMessage(), d);
        }
        finally {
            manifestMgr.closeManifest(manifest);
        }
    }

    public void repairFileManifest() {
        Manifest manifest = manifestMgr.openManifest();
        if (manifest == null) {
            log.info(msg("repairFileManifest: manifest not available"));
            return;
        }
        try {
            manifest.getFileManifest().repair(throttlerInstance);
            // The stats are rebuilt from the repaired manifest before it is closed.
            manifestMgr.initStats();
        }
        catch (Throwable e) {
            DebugException d = new DebugException(msg("Exception repairing file manifest! " + e), e);
            log.log(Level.WARNING, d.getMessage(), d);
        }
        finally {
            manifestMgr.closeManifest(manifest);
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Logging
    // ---------------------------------------------------------------------------------------------

    protected static boolean finer() {
        // For callers that want to skip building FINER log text.
        return log.isLoggable(Level.FINER);
    }

    protected String msg(String msg) {
        // Adds the id pair as a prefix and the full toString as a suffix, so every message names
        // the pairing and its state.
        return getIdPair() + " " + msg + "; " + this;
    }

    protected String msgShort(String msg) {
        // Uses the same prefix without the state, for messages that are meant to stay short.
        return getIdPair() + " " + msg;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(getClass().getSimpleName());
        sb.append("[").append(getIdPair());
        sb.append(", usingForBackup=").append(usingForBackup);
        sb.append(", connected=").append(isConnected());
        sb.append(", authorized=").append(authorized);
        sb.append(", backupReady=").append(isBackupReady());
        // The not-ready code is appended only when backup is not ready.
        if (!isBackupReady()) sb.append(", notReadyCode=").append(getStats().getBackupNotReadyCode());
        sb.append(", mgr=").append(manifestMgr);
        return sb.toString();
    }
}
