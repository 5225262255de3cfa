/*
 * Runs maintenance on one backup archive manifest. It first verifies the block manifest, then
 * moves a reduction through persisted states: STEP_1 prune files, STEP_2 prune blocks, STEP_3
 * compact the file manifest, STEP_4 compact the block archive, an optional STEP_5 verify files,
 * and back to OFF. execute calls every step in that order, and each step returns unless the stored
 * reduce state is its own, so one run can advance several steps and an interrupted run resumes
 * where it stopped. The source side commits STARTED, periodic POINT and COMPLETED transactions to
 * the manifest tx log. The backup-target side replays them through the apply methods with the same
 * keep mark, entry window and hour-rounded execute date.
 */
package com.renrilin.backup.manifest.maintenance;

import com.renrilin.backup.manifest.BackupArchiveProperties;
import com.renrilin.backup.manifest.BackupArchiveProperties.ReduceState;
import com.renrilin.backup.manifest.BackupClientProperties;
import com.renrilin.backup.manifest.BackupServerProperties;
import com.renrilin.backup.manifest.BlockArchive;
import com.renrilin.backup.manifest.BlockRecord;
import com.renrilin.backup.manifest.CompactStats;
import com.renrilin.backup.manifest.FileHistory;
import com.renrilin.backup.manifest.FileManifest;
import com.renrilin.backup.manifest.FileManifest.CompactFileManifestNowRule;
import com.renrilin.backup.manifest.FileManifest.CorruptFileManifestException;
import com.renrilin.backup.manifest.FileManifest.FileManifestEntry;
import com.renrilin.backup.manifest.FileManifest.FileManifestEntryRemovedException;
import com.renrilin.backup.manifest.FileManifest.InvalidFileIdException;
import com.renrilin.backup.manifest.FileManifest.MissingParentException;
import com.renrilin.backup.manifest.IBlockArchive;
import com.renrilin.backup.manifest.IBlockManifest;
import com.renrilin.backup.manifest.Manifest;
import com.renrilin.backup.manifest.ManifestManager;
import com.renrilin.backup.manifest.OutOfSpaceStats;
import com.renrilin.backup.manifest.SecureBackupFile;
import com.renrilin.backup.manifest.SecureFileVersion;
import com.renrilin.backup.manifest.VersionData;
import com.renrilin.backup.manifest.maintenance.ArchiveMaintenanceStats.StepStats;
import com.renrilin.backup.manifest.transaction.CorruptionDetected;
import com.renrilin.backup.manifest.transaction.IVersionReductionTransaction;
import com.renrilin.backup.manifest.transaction.MissingParent;
import com.renrilin.backup.manifest.transaction.VersionReductionCompleted;
import com.renrilin.backup.manifest.transaction.VersionReductionPoint;
import com.renrilin.backup.manifest.transaction.VersionReductionStarted;
import com.renrilin.backup.manifest.version1.LegacyMultiBlockArchive;
import com.renrilin.backup.retention.LimitVersionOverTimeRetentionPolicy;
import com.renrilin.backup.retention.RetentionPolicy;
import com.renrilin.crypto.CryptoException;
import com.renrilin.exception.DebugException;
import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.io.Control;
import com.renrilin.io.ControlException;
import com.renrilin.io.IOIterator;
import com.renrilin.io.ProgressControl;
import com.renrilin.io.path.FileId;
import com.renrilin.io.path.SecurePathSet;
import com.renrilin.utils.SizedMap;
import com.renrilin.utils.Stopwatch;

import gnu.trove.TLongHashSet;
import gnu.trove.TLongIntHashMap;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Resume position, per-run counters and the last replayed transaction live in fields shared by
 * runJob, the three apply methods and every step, so one instance carries state from one step to
 * the next. The persisted copies in the archive properties are what survive between runs.
 */
public class ArchiveMaintenanceJob {
    private static final Logger log = Logger.getLogger(ArchiveMaintenanceJob.class.getName());

    // constants

    /**
     * Every 15 minutes allow a transaction commit when doing reduce.
     */
    private static final long REDUCE_TX_INTERVAL = 15 * 60 * 1000L;

    /**
     * Local stats updates every second.
     */
    private static final long STATS_SET_INTERVAL = 1000L;

    /**
     * Remote stats updates about every 5 seconds.
     */
    private static final long REMOTE_STATS_SET_INTERVAL = 4990L;

    /**
     * Capacity of the secure path cache that init creates when setSecurePathCache was never
     * called.
     */
    public static final int PATH_CACHE_SIZE = 10000;

    // final

    private final IArchiveMaintenceResource resource;
    /**
     * Taken from the resource when it already holds stats, so progress shown remotely carries
     * across jobs; otherwise a fresh instance keyed by the manager's source and target ids.
     */
    private final ArchiveMaintenanceStats stats;
    /**
     * Each progress control bumps one StepStats counter and passes cancellation checks to control;
     * they are handed to block manifest and archive operations so long loops report progress and
     * can be interrupted.
     */
    private final VerifyBlocksProgressControl verifyBlocksControl = new VerifyBlocksProgressControl();
    private final Step2ProgressControl step2Control = new Step2ProgressControl();
    private final Step3ProgressControl step3Control = new Step3ProgressControl();
    private final Step4ProgressControl step4Control = new Step4ProgressControl();
    private Date executeDate;
    /**
     * Wall-clock deadlines in milliseconds; both start at zero, so the first periodic update sends
     * locally and remotely.
     */
    private long statsNextTime;
    private long statsNextRemoteTime;

    private final ManifestManager manifestManager;
    private final boolean isBackupTarget;
    private final Control control;
    /**
     * Parent ids for which a MissingParent transaction was already committed by this job, so each
     * missing parent is reported once no matter how many children hit it.
     */
    private final Set<FileId> missingParentIds = new HashSet<FileId>();

    // runtime var

    private long lastMaintenanceTimestamp;
    /**
     * Set by processFiles only when iteration reached the end of the file manifest; finishedFiles
     * and finishedRun decide completion from it.
     */
    private boolean completedFiles;
    /**
     * Turned on by enableReduce and turned off again by init when the stored reduce state is OFF,
     * so every step sees the stored state's verdict.
     */
    private boolean reduceEnabled;
    private boolean verifyBlocks = true;
    private boolean checksumBlocks = true;
    /**
     * Fraction handed to CompactBlocksPercentScrapRule in step 4.
     */
    private double scrapPercentAllowed = .10D;
    /**
     * Read from properties only on the source side, and cleared in properties once a full file
     * pass completes.
     */
    private boolean verifySourceLength;
    private VerifyBlocksProcedure verifyBlocksProcedure;
    /**
     * Start of the current 15-minute window for committing reduction points; reset in init and
     * after each commit.
     */
    private long lastReduceTxTimestamp;

    // retention policy
    private RetentionPolicy retentionPolicy;
    /**
     * Filled only for LimitVersionOverTimeRetentionPolicy; left at zero otherwise, which keeps the
     * skip test in reduceAndVerifyBlocks from ever firing.
     */
    private long retentionPolicyLastMod;
    private long retentionPolicyBeginningOfPrevYear;

    private SizedMap<FileId, String> securePathCache;
    private List<FileId> debuggingFileIds = new ArrayList<FileId>();
    /**
     * Null means no selection filtering: isSelected then treats every file as selected.
     */
    private SecurePathSet pathSet;
    /**
     * Mark written into block manifest records for blocks that must survive this reduction; loaded
     * from properties in init after reductionStarted may have toggled it, and compared in step 2.
     */
    private byte keepBlockState;

    /**
     * Position in the file manifest entry sequence where the current pass starts or resumes;
     * advanced by commitReductionPoint and persisted as the resume point.
     */
    private int startEntryNum;
    /**
     * Set only from a replayed VersionReductionPoint; on the backup target it makes processFiles
     * stop after exactly that many entries.
     */
    private int numToProcess;
    private FileId lastFileId;
    private FileId confirmLastFileId;
    /**
     * Entries processed since the last committed point; added to startEntryNum when a point is
     * committed or a partial pass is saved.
     */
    private int numInPoint = 0;
    private int numNotSelected;
    private int numDeleted;
    private int numWithVersionsRemoved;
    private int numBadFiles = 0;

    // remote cache var

    private IVersionReductionTransaction remoteTransaction;

    /**
     * Passed to truncateBackupFile and removeVersions when bad blocks are found; true only on the
     * source side.
     */
    private final boolean commitBadFiles;

    // public

    public ArchiveMaintenanceJob(IArchiveMaintenceResource resource, Control control) {
        this.resource = resource;
        manifestManager = resource.getManifestManager();
        ArchiveMaintenanceStats stats = resource.getArchiveMaintenanceStats();
        if (stats == null) {
            stats = new ArchiveMaintenanceStats(manifestManager.getSourceId(), manifestManager.getTargetId());
        }
        this.stats = stats;
        isBackupTarget = resource.isBackupTarget();
        this.control = control;
        // Derived once here: the source side commits bad-file removals, the backup target does
        // not.
        commitBadFiles = !isBackupTarget;
        if (commitBadFiles) {
            log.info(msg("commitBadFiles is TRUE"));
        }
    }

    public ArchiveMaintenanceStats getStats() {
        return stats;
    }

    public boolean isChecksumBlocks() {
        return checksumBlocks;
    }

    public void setChecksumBlocks(boolean checksumBlocks) {
        this.checksumBlocks = checksumBlocks;
    }

    public double getScrapPercentAllowed() {
        return scrapPercentAllowed;
    }

    public void setScrapPercentAllowed(double scrapPercentAllowed) {
        this.scrapPercentAllowed = scrapPercentAllowed;
    }

    public boolean isVerifyBlocks() {
        return verifyBlocks;
    }

    public void setVerifyBlocks(boolean confirmBlocks) {
        this.verifyBlocks = confirmBlocks;
    }

    public void setSecurePathCache(SizedMap<FileId, String> securePathCache) {
        this.securePathCache = securePathCache;
    }

    /**
     * Reduction stays enabled even with a null retention policy; only the policy-based removals in
     * reduceAndVerifyBlocks are skipped. A null or empty path set is stored as null, which makes
     * every file count as selected rather than removing everything.
     */
    public final void enableReduce(RetentionPolicy retentionPolicy, SecurePathSet pathSet) {
        reduceEnabled = true;
        this.retentionPolicy = retentionPolicy;
        if (retentionPolicy == null) {
            log.warning(msgR("NULL retention policy...skipping file reduction! retentionPolicy=" + retentionPolicy));
        }
        if (pathSet == null) {
            log.warning(msgR("NULL secure path set...skipping file reduction! pathSet="
                    + pathSet));
            this.pathSet = null;
        } else if (pathSet.getAllPaths().isEmpty()) {
            log.warning(msgR("EMPTY secure path set...skipping file reduction! pathSet="
                    + pathSet));
            this.pathSet = null;
        } else {
            this.pathSet = pathSet;
        }
    }

    // private

    private void setExecuteDate(Date executeDate) {
        // Only LimitVersionOverTimeRetentionPolicy is initialised for the date; for any other
        // policy the two cached values keep their earlier contents, zero in a new job.
        this.executeDate = executeDate;
        if (retentionPolicy != null && retentionPolicy instanceof LimitVersionOverTimeRetentionPolicy) {
            LimitVersionOverTimeRetentionPolicy rp = (LimitVersionOverTimeRetentionPolicy) retentionPolicy;
            rp.initCalculater(executeDate);
            retentionPolicyLastMod = rp.getLastModified();
            retentionPolicyBeginningOfPrevYear = rp.getBeginningOfPrevYear();
        }
    }

    private int getExecuteTimestampInHours() {
        // Whole hours since the epoch, truncated: 7,230,000 ms gives 2. This is the form carried
        // in reduction transactions.
        return (int) (executeDate.getTime() / 3600000L);
    }

    private Date getExecuteDateFromTimestampInHours(int timestampInHours) {
        // Inverse of getExecuteTimestampInHours, multiplied as a long so large hour counts cannot
        // overflow int arithmetic: 2 gives 7,200,000 ms, so minutes and seconds of the source's
        // date are lost.
        return new Date(timestampInHours * 3600000L);
    }

    /**
     * Called once per execute before any step. It reconciles the reduce flag with the stored
     * state, starts a queued reduction on the source side, loads the keep mark, and builds the
     * block verify procedure; the steps depend on all of these.
     */
    private void init(Manifest manifest, BackupArchiveProperties props) throws IOException {
        setStats(true);
        lastMaintenanceTimestamp = props.getLastMaintenanceTimestamp();
        if (reduceEnabled) {
            BackupArchiveProperties.ReduceState reduceState = props.getReduceState();
            reduceEnabled = reduceState != ReduceState.OFF;
            if (reduceEnabled) {
                log.info(msgR("init(): Reduce is enabled - reduceState=" + reduceState));
                // Only the source side starts a reduction here; the backup target is started by
                // applyReductionStartedTx with the keep mark chosen by the source.
                if (reduceState == ReduceState.QUEUED && !isBackupTarget) {
                    // toggle the keep state for the new reduction
                    byte keepBlockState = props.getKeepBlockState();
                    // The mark alternates between 1 and 2, with 0 treated like 2: a previous mark
                    // of 1 gives 2 and a previous 2 gives 1. Blocks still marked from the last
                    // reduction therefore do not count as kept in this one.
                    if (keepBlockState == 0 || keepBlockState == 2) {
                        keepBlockState = 1;
                    } else {
                        keepBlockState = 2;
                    }
                    log.info(msgR("init(): Toggled keepBlockState=" + keepBlockState));
                    reductionStarted(manifest, props, keepBlockState);
                }
                // pick up change from above
                keepBlockState = props.getKeepBlockState();
                log.info(msgR("init(): keepBlockState=" + keepBlockState));
                // An invalid mark throws, and execute's catch-all logs it before any step runs.
                if (!BlockRecord.isKeepState(keepBlockState)) {
                    throw new DebugRuntimeException(msgR("INVALID keepBlockState=" + keepBlockState));
                }
                log.info(msgR("init(): pathSet=" + pathSet));
                log.info(msgR("init(): retentionPolicy=" + retentionPolicy));
                if (securePathCache == null) {
                    securePathCache = new SizedMap<FileId, String>(ArchiveMaintenanceJob.PATH_CACHE_SIZE);
                }
                // The first reduction point is committed no sooner than one interval after this
                // run begins.
                lastReduceTxTimestamp = System.currentTimeMillis();
            } else {
                log.warning(msgR("init(): Told to reduce but reduce state is OFF! reduceState=" + reduceState));
            }
        }
        if (!isBackupTarget) {
            verifySourceLength = props.isVerifySourceLength();
            if (verifySourceLength) {
                log.info(msg("init(): verifySourceLength is true."));
            }
        }
        if (isBackupTarget) {
            // provider can force verification via this property
            verifyBlocks = ((BackupClientProperties) props).isVerifyBlocks();
        }
        log.info(msg("init(): verifyBlocks=" + verifyBlocks));
        if (verifyBlocks) {
            // Created per run and kept for both file passes; finishedFiles resets it after a
            // complete pass.
            verifyBlocksProcedure = new VerifyBlocksProcedure(isBackupTarget, manifest, verifySourceLength, control);
        }

        // set duration, since new process
        long runDuration = props.getRunDuration();
        stats.setDuration(runDuration);
    }

    /**
     * Acts only while the stored state is QUEUED and reduce is enabled, so a backup target whose
     * job never had enableReduce called ignores a replayed STARTED. The source commits STARTED
     * before the state moves to STEP_1, so the log holds STARTED by the time STEP_1 is stored. The
     * resume point, corruption notice flag and run duration are then cleared for the new
     * reduction.
     */
    private void reductionStarted(Manifest manifest, BackupArchiveProperties props, byte keepBlockState)
            throws IOException {
        if (reduceEnabled && props.getReduceState() == ReduceState.QUEUED) {
            setStats(true);
            if (!isBackupTarget) {
                IVersionReductionTransaction tx = new VersionReductionStarted(
                        System.currentTimeMillis(), keepBlockState, verifyBlocks, getExecuteTimestampInHours());
                log.info(msgR("Committing VR STARTED " + tx));
                manifest.getTxLog().commitTransaction(tx);
            } else if (!(remoteTransaction instanceof VersionReductionStarted)) {
                throw new DebugRuntimeException(msgR("INVALID REMOTE TRANSACTION! Expecting VersionReductionStarted - remoteTransaction=" + remoteTransaction));
            }
            log.info(msgR("Setting to STEP_1, keepBlockState=" + keepBlockState + " & clearing resume point."));
            props.setReduceState(ReduceState.STEP_1_PRUNE_FILES);
            props.setKeepBlockState(keepBlockState);
            props.setStartEntryNum(0);
            props.setCorruptionEmailSent(false);
            props.setRunDuration(0); // STARTING FRESH!
            stats.setDuration(0); // STARTING FRESH!
            props.store();
            // clear here for backup target
            startEntryNum = 0; // STARTING FRESH!
        }
    }

    /**
     * Marks the reduction QUEUED and stores the source's verify choice, then starts it at once
     * through reductionStarted; no step runs until a later point transaction calls execute.
     */
    public void applyReductionStartedTx(Manifest manifest, VersionReductionStarted started) throws IOException {
        log.info(msgR("Applying VR STARTED - " + started));

        remoteTransaction = started;

        // grab the current, there shouldn't be one in progress now
        BackupClientProperties props = manifestManager.getClientProperties();
        ReduceState reduceState = props.getReduceState();
        if (reduceState != ReduceState.OFF) {
            log.warning(msgR("VR STARTED: UNEXPECTED!!! - reduceState=" + reduceState));
        }

        byte keepBlockState = started.getKeepBlockState();
        boolean verifyBlocks = started.isVerifyBlocks();
        log.info(msgR("VR STARTED: Setting reduce state to QUEUED. keepBlockState=" + keepBlockState + ", verifyBlocks=" + verifyBlocks));

        props.setVerifyBlocks(verifyBlocks);
        props.setReduceState(ReduceState.QUEUED);
        props.store();

        reductionStarted(manifest, props, keepBlockState);
    }

    /**
     * Replays one source point: the backup target processes exactly the point's entry window,
     * starting at its entry number, and checks that it ends on the point's file id. The counters
     * are restored only for windows after the first, because a window at entry 0 starts a pass
     * whose counters processFiles resets. A stored state or keep mark that disagrees with the
     * point is logged and overwritten with the point's values.
     */
    public void applyReductionPointTx(VersionReductionPoint point) throws IOException, ClearTxLogException {
        log.info(msgR("Applying VR POINT - " + point));

        remoteTransaction = point;

        // set params from point
        startEntryNum = point.getStartingEntryNumber();
        numToProcess = point.getNumberOfEntries();
        confirmLastFileId = point.getFileId();

        BackupArchiveProperties props = manifestManager.getProperties();

        if (startEntryNum > 0) {
            // continuing, restore the counters saved so far
            numNotSelected = props.getNumNotSelected();
            numDeleted = props.getNumDeleted();
            numWithVersionsRemoved = props.getNumWithVersionsRemoved();
            log.info(msg("CONTINUING - startEntryNum=" + startEntryNum
                    + ", numNotSelected=" + numNotSelected + ", numDeleted=" + numDeleted
                    + ", numWithVersionsRemoved=" + numWithVersionsRemoved));
        }

        ReduceState reduceState = props.getReduceState();
        if (reduceState != ReduceState.STEP_1_PRUNE_FILES) {
            log.warning(msgR("VR POINT: UNEXPECTED!!! ReduceState is not STEP_1, setting to STEP_1 - reduceState=" + reduceState));
            props.setReduceState(ReduceState.STEP_1_PRUNE_FILES).store();
        }

        byte keepBlockState = props.getKeepBlockState();
        if (keepBlockState != point.getKeepBlockState()) {
            log.warning(msgR("VR POINT: UNEXPECTED!!! keepBlockState DOES NOT MATCH! keepBlockState=" + keepBlockState + ", poing=" + point));
            props.setKeepBlockState(point.getKeepBlockState()).store();
        }

        // Rebuilt from the source's hour count, so retention on the backup target is computed for
        // the source's execute date truncated to the hour.
        Date executeDate = getExecuteDateFromTimestampInHours(point.getExecuteTimestampInHours());

        execute(executeDate);
    }

    /**
     * Forces STEP_2 so execute skips the BMF verify and the file passes and goes straight to
     * pruning, which then finds the COMPLETED transaction it requires.
     */
    public void applyReductionCompletedTx(VersionReductionCompleted completed) throws IOException, ClearTxLogException {
        log.info(msgR("Applying VR COMPLETED - " + completed));

        remoteTransaction = completed;

        BackupArchiveProperties props = manifestManager.getProperties();

        props.setReduceState(ReduceState.STEP_2_PRUNE_BLOCKS);
        props.setKeepBlockState(completed.getKeepBlockState());
        props.store();

        Date executeDate = getExecuteDateFromTimestampInHours(completed.getExecuteTimestampInHours());
        execute(executeDate);
    }

    /**
     * Only the source side reports not-ready, and only while its properties say maintenance is
     * required; execute ignores the return value.
     */
    private boolean notReady(BackupArchiveProperties props) {
        if (!isBackupTarget) {
            BackupServerProperties sp = (BackupServerProperties) props;
            if (sp.isMaintenanceRequired()) {
                resource.backupNotReady();
                return true;
            }
        }
        return false;
    }

    /**
     * Tells the resource backups may run only once maintenance is no longer required; property
     * read failures are logged so they never abort the caller. Called after step 3 and again at
     * the end of execute.
     */
    private void ready() {
        if (!isBackupTarget) {
            try {
                BackupServerProperties props = manifestManager.getServerProperties();
                if (!props.isMaintenanceRequired()) {
                    resource.backupReady();
                }
            } catch (IOException e) {
                log.warning(msg("Exception sending backup ready while maintaining manifest! - " + e));
            }
        }
    }

    /**
     * Runs every step in fixed order, and each returns unless the stored state is its own.
     * ControlException means the run was interrupted and is only logged; ClearTxLogException is
     * rethrown so apply callers see it; any other throwable is logged. finishedRun and ready still
     * run after those catches, and the finally always closes the manifest. Returns true only when
     * finishedRun reports nothing left to do.
     */
    private boolean execute(Date executeDate) throws ClearTxLogException {
        Stopwatch st = new Stopwatch();
        boolean completed = false;
        boolean bmfCacheCleared = false;
        ManifestManager mgr = manifestManager;
        Manifest manifest = mgr.openManifest();
        if (manifest != null) {
            try {
                try {

                    setExecuteDate(executeDate);
                    log.info(msg("START EXECUTING executeDate=" + executeDate));

                    // Issued first so backups are held off while maintenance works; ready later
                    // lifts it once maintenance is no longer required.
                    notReady(mgr.getProperties());

                    init(manifest, mgr.getProperties());
                    // step 0, VERIFY BMF
                    bmfCacheCleared = verifyBlockManifest(manifest, mgr.getProperties());

                    /// FIRST PASS BELOW ///

                    // step 1, PRUNE FILES
                    processFiles(manifest, mgr.getProperties(), true);
                    // step 2, PRUNE BLOCKS
                    removeReductionBlocks(manifest, mgr.getProperties());

                    /// SECOND PASS BELOW ///

                    // step 3, COMPACT FILES
                    compactFiles(manifest, mgr.getProperties());
                    // step 4, COMPACT BLOCKS
                    compactBlockArchive(manifest, mgr.getProperties());

                    /// PATH 3 BELOW ///

                    // step 5, VERIFY FILES
                    processFiles(manifest, mgr.getProperties(), false);

                } catch (ControlException e) {
                    log.info(msg("INTERRUPTED"));
                } catch (ClearTxLogException e) {
                    throw e; // alert outside
                } catch (Throwable e) {
                    log.log(Level.WARNING, msg("Exception maintaining manifest! - " + e), e);
                }
                // always do this
                long duration = st.stop();
                completed = finishedRun(manifest, duration);
                ready();
            } finally {
                manifestManager.closeManifest(manifest);
                manifestManager.closeFilesIfUnused();
            }
            // A cleared BMF cache matters only on the backup target, where it asks the resource
            // for validation after the manifest is closed.
            String entityMsg = isBackupTarget ? ", bmfCacheCleared=" + bmfCacheCleared : "";
            log.info(msg("DONE EXECUTING - completed=" + completed + ", time(ms)=" + st.getElapsed() + entityMsg));
            if (isBackupTarget && bmfCacheCleared) {
                resource.validationNeeded();
            }
        } else {
            log.info(msg("Failed to open the Manifest...skipping"));
        }
        return completed;
    }

    /**
     * Runs the job using now as the date.
     *
     * @return true when the job completed
     */
    public boolean runJob() {
        log.info(msg("ENTER RUN JOB"));
        boolean completed = false;
        ManifestManager mgr = manifestManager;
        try {
            BackupArchiveProperties props = mgr.getProperties();
            // init on entrance
            startEntryNum = props.getStartEntryNum();
            if (startEntryNum > 0) {
                numNotSelected = props.getNumNotSelected();
                numDeleted = props.getNumDeleted();
                numWithVersionsRemoved = props.getNumWithVersionsRemoved();
                // need to restore this until we are done processing.
                numBadFiles = props.getNumBadFiles();
                log.info(msg("RESUMING - startEntryNum=" + startEntryNum
                        + ", numNotSelected=" + numNotSelected + ", numDeleted=" + numDeleted
                        + ", numWithVersionsRemoved=" + numWithVersionsRemoved + ", numBadFiles=" + numBadFiles));
            }
            completed = execute(new Date());
        } catch (Throwable e) {
            DebugException d = new DebugException("Exception running Maint Job " + e, e);
            log.log(Level.WARNING, d.getMessage(), d);
        }
        log.info(msg("EXIT RUN JOB - completed=" + completed));
        return completed;
    }

    private void setStats(boolean running) throws IOException {
        BackupArchiveProperties props = manifestManager.getProperties();
        ReduceState reduceState = props.getReduceState();
        setStats(running, reduceState);
    }

    /**
     * The changed flag is true only for this immediate send and is cleared afterwards, so later
     * periodic sends never repeat a state change.
     */
    private void setStats(boolean running, ReduceState reduceState) {
        stats.setRunning(running);
        boolean stateChanged = stats.getReduceState() != reduceState;
        stats.setReduceStateChanged(stateChanged);
        stats.setReduceState(reduceState);
        setStats();
        stats.setReduceStateChanged(false); // set here since triggers immediate send
    }

    /**
     * Update state periodically, also send remote periodically.
     */
    public void setStatsPeriodically() {
        // Throttles updates: at now 10,000 with both deadlines passed, remote is sent and the next
        // deadlines become 14,990 and 11,000; at 11,500 only a local update goes out with
        // sendRemote false.
        long now = System.currentTimeMillis();
        if (now > statsNextTime) {
            boolean sendRemote = false;
            if (now > statsNextRemoteTime) {
                statsNextRemoteTime = now + REMOTE_STATS_SET_INTERVAL;
                sendRemote = true;
            }
            stats.setSendRemote(sendRemote);
            statsNextTime = now + STATS_SET_INTERVAL;
            resource.setArchiveMaintenanceStats(stats);
        }
    }

    /**
     * Unthrottled update that always asks for a remote send; used at step starts and state
     * changes.
     */
    public void setStats() {
        stats.setSendRemote(true);
        resource.setArchiveMaintenanceStats(stats);
    }

    /**
     * Runs only at the start of a pass (startEntryNum 0) and, when reducing, only in STEP_1, so
     * resumed runs and later steps do not verify again. Deep verify happens only on the source
     * when maintenance is required. On the backup target, removed blocks clear the BMF cache and
     * its record number, and the returned true makes execute request validation.
     */
    private boolean verifyBlockManifest(Manifest manifest, BackupArchiveProperties props) throws IOException {
        boolean cleared = false;
        if (verifyBlocks) {
            // ensure not re-running this, only check when on certain steps
            boolean ok = true;
            if (reduceEnabled) {
                ok = props.getReduceState() == ReduceState.STEP_1_PRUNE_FILES;
                setStats(true);
            }
            if (ok && startEntryNum == 0) {
                // deep verify only when maintenance is required
                long numRecords = manifest.getBlockManifest().getNumRecords();
                boolean deep = !isBackupTarget ? ((BackupServerProperties) props).isMaintenanceRequired() : false;
                log.info(msg("Running BMF verify. numRecords=" + numRecords + ", deep=" + deep));
                // aid in reporting for remote system
                StepStats verifyStats = stats.verify();
                stats.setVerifyingBlocks(true);
                verifyStats.start();
                verifyStats.setTotal(numRecords);
                setStats();
                long numBlocksRemoved = manifest.getBlockManifest().verify(deep, verifyBlocksControl);
                if (numBlocksRemoved > 0 && isBackupTarget) {
                    log.warning(msg("Blocks were removed during BMF verify, clearing BMF cache!"));
                    // just clear the bmf cache
                    manifest.getBlockManifest().clear();
                    ((BackupClientProperties) props).setBmfRecordNumber(0).store();
                    cleared = true;
                }
            }
        }
        return cleared;
    }

    /**
     * @param reduce If true, reduce (prune files, prune blocks) is performed. Else the files are only verified.
     */
    private void processFiles(Manifest manifest, BackupArchiveProperties props, boolean reduce) throws Exception {
        // A CorruptFileManifestException sets the stored repair flag and loops once more; that
        // pass repairs the file manifest and starts over from entry 0. Once a repair has run, no
        // further retry happens, including a repair that was already flagged on entry. With reduce
        // disabled, neither call is gated by the stored state.
        boolean retryForRepair = false;
        boolean repaired = false; //only will attempt to repair once
        do {
            retryForRepair = false;
            if (reduceEnabled) {
                // this depends on if its the 1st or 2nd step, and if we are resuming, ensure proper state
                if (reduce) {
                    if (props.getReduceState() != ReduceState.STEP_1_PRUNE_FILES) {
                        return; // we are past this step, or a new goal was set so stop
                    }
                } else {
                    if (props.getReduceState() != ReduceState.STEP_5_VERIFY_FILES) {
                        return; // we are past this step, or a new goal was set so stop
                    }
                }
            }
            Stopwatch st = new Stopwatch();
            completedFiles = false;
            int numProcessed = 0;
            int entryIndex = -1;
            try {
                FileManifest fmf = manifest.getFileManifest();
                boolean fmfRepairNeeded = props.isFmfRepairNeeded();
                if (fmfRepairNeeded) {
                    // Entry positions may change with repair, so the resume point is discarded and
                    // the pass starts again from the first entry.
                    repaired = true;
                    repairFileManifest(manifest, props, "PROCESS FILES");
                    props.setStartEntryNum(0); // FORCE STARTING OVER AGAIN
                    props.store();
                    startEntryNum = 0;
                }
                // A pass starting from entry 0 resets the persisted counters; the in-memory
                // counters are written over them by finishedFiles.
                if (startEntryNum == 0) {
                    log.info(msg("Resetting the process files stats."));
                    props.setNumNotSelected(0);
                    props.setNumDeleted(0);
                    props.setNumWithVersionsRemoved(0);
                    props.store();
                }
                int numEntries = fmf.getNumEntries();
                StepStats stepStats = reduce ? stats.step1() : stats.step5();
                stepStats.start();
                stepStats.setTotal(numEntries);
                stepStats.setStart(startEntryNum);
                setStats(true); // start the stats if not started
                // Used only in progress logging: the point's window size on the backup target,
                // otherwise the manifest's entry count.
                int outOf = numToProcess > 0 ? numToProcess : numEntries;
                log.info(msg("Start processing files. reduce=" + reduce + ", outOf=" + outOf + ", numEntries=" + numEntries + ", startEntryNum=" + startEntryNum));
                IOIterator<FileManifestEntry> iter = fmf.fileManifestEntryIterator(true);
                while (iter.hasNext()) {
                    FileManifestEntry entry = iter.next();
                    // entryIndex counts every entry the iterator returns, removed ones included,
                    // so startEntryNum is a position in this sequence; resuming re-walks the
                    // earlier entries rather than seeking.
                    entryIndex++; // increment first
                    // Checked before the skip, so an interrupt also works while walking past
                    // already processed entries.
                    control.check();
                    if (entryIndex < startEntryNum) {
                        continue;
                    }
                    if (entryIndex == startEntryNum && startEntryNum > 0) {
                        log.info(msgShort("Found resume point at entryIndex=" + entryIndex));
                    }
                    boolean ok = true;
                    if (!entry.isRemoved()) {
                        ok = processFile(manifest, entry, reduce);
                    } else {
                        if (log.isLoggable(Level.FINER)) {
                            log.finer(msgShort("FMF Entry is removed. " + entry));
                        }
                    }
                    // not ok when the file could not be verified, count those as bad files
                    if (!ok) {
                        if (isBackupTarget) {
                            // the backup client stops here so the cache can be replaced and tried again
                            String msg = msgShort("File verification FAILED!, clearing TX log to trigger cache replacement!");
                            log.warning(msg);
                            throw new ClearTxLogException(msg);
                        }
                        numBadFiles++;
                    }
                    numInPoint++;
                    lastFileId = entry.getFileId();
                    numProcessed++;
                    if (numProcessed % 10000 == 0) {
                        log.info(msg("IN-PROGRESS  " + numProcessed + "/" + outOf + ", entryIndex=" + entryIndex + (!isBackupTarget ? ", numBadFiles=" + numBadFiles : "")));
                    }
                    // Only the reduce pass of an enabled reduction feeds step stats and commits
                    // points. Other passes still advance numInPoint, which finishedFiles uses to
                    // save a partial position.
                    if (!reduceEnabled || !reduce) {
                        // Only reducing can commit tx stuff below, not any of the other steps
                        continue;
                    }
                    stepStats.adjustNumCompleted(1);
                    setStatsPeriodically();
                    if (!isBackupTarget) {
                        long now = System.currentTimeMillis();
                        // Source commits a point once more than 15 minutes passed since the last
                        // one, for example an entry finished 900,001 ms after the window start;
                        // the point covers all entries since the previous commit.
                        boolean commit = (now - lastReduceTxTimestamp) > REDUCE_TX_INTERVAL;
                        if (commit) {
                            commitReductionPoint(manifest, props);
                            lastReduceTxTimestamp = now;
                        }
                    } else {
                        // The backup target mirrors the source point exactly: it stops after the
                        // same number of entries and requires the last processed file to be the
                        // point's file. A mismatch means the replica diverged and raises
                        // ClearTxLogException.
                        if (numToProcess == numInPoint) {
                            log.info(msgR("Reached number to process, breaking...numToProcess=" + numToProcess));
                            if (confirmLastFileId != null) {
                                // just to be sure the point ends on the same file
                                boolean match = confirmLastFileId.equals(lastFileId);
                                if (!match) {
                                    String msg = msgR("Last FileId match FAILED!, clearing TX log to trigger cache replacement!");
                                    log.warning(msg);
                                    throw new ClearTxLogException(msg);
                                }
                            }
                            break;
                        }
                    }
                }
                fmf.checkOpen();
                // When no entry was processed, for example a resume point past the end, the count
                // is recomputed so completion is judged against the manifest as it is now.
                if (numProcessed == 0) {
                    // nothing processed, recount the entries
                    numEntries = fmf.calcNumEntries();
                }
                // Complete only when iteration ran out and covered at least every counted entry; a
                // backup-target break before the end leaves this false.
                completedFiles = !iter.hasNext() && entryIndex + 1 >= numEntries;
            } catch (FileManifest.CorruptFileManifestException e) {
                log.warning(msg("CorruptFileManifestException! Indicating FMF repair needed... " + e));
                props.setFmfRepairNeeded(true).store();
                retryForRepair = true;
            } finally {
                // Runs even when the pass throws, so entries already processed are committed as a
                // point and the resume position and counters are saved.
                finishedFiles(manifest, props, reduce);
                log.info(msg("DONE processing files. completedFiles=" + completedFiles
                        + ", time(ms)=" + st.stop() + ", numProcessed=" + numProcessed));
            }
        } while (retryForRepair && !repaired); // we need to retry to finish the process files

    }

    /**
     * The tx log is cleared before repairing because logged positions no longer match a repaired
     * file manifest; on the source the manifest is also flagged for replacement. The repair flag
     * is cleared only after repair returns.
     */
    private void repairFileManifest(Manifest manifest, BackupArchiveProperties props, String msg)
            throws IOException {
        log.info(msg("FMF repair is needed. Clearing Tx and resetting resume point. " + msg));
        // clear cache, things will have to start over again
        manifest.getTxLog().clear();
        if (!isBackupTarget) {
            ((BackupServerProperties) props).setReplaceManifest(true);
        }
        manifest.getFileManifest().repair(control); // do the actual repair
        props.setFmfRepairNeeded(false).store();
    }

    /**
     * A point records where its window began and how many entries it held; the resume position
     * then moves past it. For example, startEntryNum 20000 with numInPoint 5000 commits (20000,
     * 5000) and stores 25000. The backup target does the same arithmetic with values taken from
     * the replayed point, so both sides advance in step.
     */
    private void commitReductionPoint(Manifest manifest, BackupArchiveProperties props) throws IOException {
        if (numInPoint > 0) {
            if (!isBackupTarget) {
                IVersionReductionTransaction tx = new VersionReductionPoint(
                        System.currentTimeMillis(), lastFileId, startEntryNum, numInPoint, keepBlockState, getExecuteTimestampInHours());
                log.info(msgR("Committing VR POINT " + tx));
                manifest.getTxLog().commitTransaction(tx);
            } else {
                if (!(remoteTransaction instanceof VersionReductionPoint)) {
                    throw new DebugRuntimeException(msgR("INVALID REMOTE TRANSACTION! Expecting VersionReductionPoint - remoteTransaction=" + remoteTransaction));
                }
            }
            // position in FMF
            startEntryNum += numInPoint;
            numInPoint = 0;
            props.setStartEntryNum(startEntryNum).store();
        } else {
            log.fine(msgR("No entries to commit"));
        }
    }

    /**
     * Called after every file pass, even a failed one. A complete pass clears the resume point
     * and, on the source only, advances the state: reduce pass to STEP_2, verify pass to OFF. The
     * backup target gets its state changes from transactions instead. An incomplete pass stores
     * where it stopped, which after a commit equals startEntryNum because numInPoint was reset.
     */
    private void finishedFiles(Manifest manifest, BackupArchiveProperties props, boolean reduce) throws IOException {
        if (reduceEnabled && reduce) {
            commitReductionPoint(manifest, props);
        }
        if (completedFiles) {
            // reset position
            props.setVerifySourceLength(false); // done
            props.setStartEntryNum(0);
            startEntryNum = 0;
            if (reduceEnabled && !isBackupTarget) {
                if (reduce) {
                    props.setReduceState(ReduceState.STEP_2_PRUNE_BLOCKS);
                } else {
                    props.setReduceState(BackupArchiveProperties.ReduceState.OFF);
                }
            }
            if (verifyBlocksProcedure != null) {
                verifyBlocksProcedure.reset();
            }
        } else {
            props.setStartEntryNum(startEntryNum + numInPoint);
        }
        props.setNumNotSelected(numNotSelected);
        props.setNumDeleted(numDeleted);
        props.setNumWithVersionsRemoved(numWithVersionsRemoved);
        props.setNumBadFiles(numBadFiles);
        props.store();
    }

    /**
     * Loop through all blocks and remove those not marked with the keep state.
     *
     * @param manifest
     * @param props
     * @throws IOException
     */
    private void removeReductionBlocks(Manifest manifest, BackupArchiveProperties props) throws IOException {
        // Blocks are removed only when their keep mark differs from this reduction's mark, so
        // every file must have been marked in STEP_1 first. If the file manifest needs repair, the
        // state falls back to STEP_1 and files are marked again rather than pruning on stale
        // marks.
        if (reduceEnabled && (props.getReduceState() == ReduceState.STEP_2_PRUNE_BLOCKS)) {
            setStats(true);
            boolean fmfRepairNeeded = props.isFmfRepairNeeded();
            if (fmfRepairNeeded) {
                log.warning(msgR("FMF repair needed during STEP_2_PRUNE_BLOCKS.  Skip and revert back to STEP_1_PRUNE_FILES!"));
                props.setReduceState(BackupArchiveProperties.ReduceState.STEP_1_PRUNE_FILES).store();
                return;
            }
            IBlockManifest blockManifest = manifest.getBlockManifest();
            long numRecords = blockManifest.getNumRecords();
            StepStats step2 = stats.step2();
            step2.start();
            step2.setTotal(numRecords);
            setStats();
            long numRemoved = blockManifest.removeReductionBlocks(keepBlockState, step2Control);
            long ts = System.currentTimeMillis();
            log.info(msgR("Marked blocks removed - numRemoved=" + numRemoved));
            // The source commits COMPLETED only after the blocks are removed; the backup target
            // instead requires that it is replaying that same transaction.
            if (!isBackupTarget) {
                IVersionReductionTransaction tx = new VersionReductionCompleted(
                        ts, keepBlockState, getExecuteTimestampInHours());
                log.info(msgR("Committing VR COMPLETED " + tx));
                manifest.getTxLog().commitTransaction(tx);
            } else {
                if (!(remoteTransaction instanceof VersionReductionCompleted)) {
                    throw new DebugRuntimeException(msgR("INVALID REMOTE TRANSACTION! Expecting VersionReductionCompleted - remoteTransaction=" + remoteTransaction));
                }
            }
            props.setReduceState(ReduceState.STEP_3_COMPACT_FILES).store();
        }
    }

    /**
     * Retries compaction after each CorruptFileManifestException, repairing before every retry,
     * until a compaction finishes. Then the state moves to STEP_4 and backups may run again while
     * the block archive is compacted.
     */
    private void compactFiles(Manifest manifest, BackupArchiveProperties props) throws IOException {
        if (reduceEnabled && props.getReduceState() == ReduceState.STEP_3_COMPACT_FILES) {
            setStats(true);
            boolean compact = true;
            int attempt = 0;
            while (compact) {
                compact = false;
                attempt++;
                CompactFileManifestNowRule rule = new CompactFileManifestNowRule();
                log.info(msg("Compacting FMF... attempt=" + attempt + ", " + rule));
                FileManifest fmf = manifest.getFileManifest();
                int numEntries = fmf.getNumEntries();
                StepStats step3 = stats.step3();
                step3.start();
                step3.setTotal(numEntries);
                setStats();
                try {
                    fmf.compact(rule, step3Control);
                } catch (CorruptFileManifestException e) {
                    repairFileManifest(manifest, props, "COMPACT FILES");
                    compact = true;
                }
            }
            // move on to compacting the block archive, done with FMF
            props.setReduceState(ReduceState.STEP_4_COMPACT_BLOCKS).store();
            ready(); // signal that ok to run backup
        }
    }

    /**
     * Compacts a block archive.  If the block archive is legacy (multi-block archive), it will migrate it to a single
     * block archive first.
     *
     * @param manifest
     * @param props
     * @throws Exception
     */
    private void compactBlockArchive(Manifest manifest, BackupArchiveProperties props)
            throws Exception {
        // Only the source compacts the archive; both sides reset the block manifest and choose the
        // next state. Compact stats of zero blocks and zero bytes mean a fresh start; anything
        // else means stats saved by an interrupted run. An interrupt stores the running stats and
        // rethrows, leaving the state at STEP_4 so the next run resumes.
        if (reduceEnabled && props.getReduceState() == ReduceState.STEP_4_COMPACT_BLOCKS) {
            setStats(true);
            // some defaults
            long numBlocksFailedChecksum = 0;
            if (!isBackupTarget) {
                Stopwatch st = new Stopwatch();
                IBlockArchive blockArchive = manifest.getBlockArchive();
                BackupServerProperties sp = (BackupServerProperties) props;
                CompactStats compactStats = sp.getRunningCompactStats();
                boolean resume;
                if (compactStats.getNumBlocks() == 0 && compactStats.getTotalBytes() == 0) {
                    // start cleared, ready to reset numBlocks
                    resume = false;
                    compactStats.setNumBlocks(blockArchive.getNumRecords());
                    compactStats.setTotalBytes(blockArchive.getBlockDataFileSize());
                } else {
                    // assume resuming
                    resume = true;
                    // need to reset or we will double count on resume
                    compactStats.resetNumBlocksToCompact();
                }
                log.info(msgR("compactBlockArchive(). starting.  resume=" + resume
                        + ", compactStats=" + compactStats));
                try {
                    StepStats step4 = stats.step4();
                    // if its a multiblock with legacy records, migrate before compacting normally
                    if (blockArchive instanceof LegacyMultiBlockArchive) {
                        log.info(msgR("LegacyMultiBlockArchive. migrate.."));
                        LegacyMultiBlockArchive legacy = (LegacyMultiBlockArchive) blockArchive;
                        long numLegacyRecords = legacy.getNumLegacyRecords();
                        if (numLegacyRecords > 0) {
                            boolean hasRoom = hasRoom(legacy);
                            if (!hasRoom) {
                                throw new ArchiveMaintenanceQueue.ArchiveMaintStoppedException();
                            }
                            step4.start();
                            step4.setTotal(compactStats.getNumBlocks());
                            step4.setStart(compactStats.getNumBlocksCompleted());
                            setStats();

                            legacy.migrateVersion1(compactStats, step4Control);
                            // need to reset everything for compact
                            compactStats.resetNumBlocksToCompact();
                            compactStats.resetNumBlocksCompleted();
                        }
                    }
                    BlockArchive.CompactBlocksPercentScrapRule rule = new BlockArchive.CompactBlocksPercentScrapRule(scrapPercentAllowed);
                    log.info(msgR("Compacting BA... " + rule));
                    rule.setChecksumBlocks(checksumBlocks);
                    long numRecords = blockArchive.getNumRecords();
                    step4.start();
                    step4.setTotal(numRecords);
                    setStats();
                    blockArchive.compact(rule, compactStats, step4Control);
                    sp.setRunningCompactStats(compactStats).store();
                    compactStats.setLastCompactTimestamp();
                    stats.setCompactStats(compactStats); // remote side
                    numBlocksFailedChecksum = compactStats.getNumBlocksFailedChecksum();
                    log.info(msgR("DONE Compacting BA - time(ms)=" + st.stop() + ", " + compactStats));
                } catch (ControlException e) {
                    // store the stats for the next run
                    log.info(msgR("Compacting BA interrupted, storing running compactStats=" + compactStats));
                    sp.setRunningCompactStats(compactStats).store();
                    throw e;
                }
            }
            // don't need it anymore
            log.info(msgR("Resetting BMF"));
            manifest.getBlockManifest().reset();
            boolean fmfRepairNeeded = props.isFmfRepairNeeded();
            // Blocks that failed checksum may back file versions, so STEP_5 runs a verify pass
            // that removes those versions; a pending repair also goes through STEP_5. On the
            // backup target the failed count stays zero, so only the repair flag can choose
            // STEP_5.
            if (numBlocksFailedChecksum > 0 || fmfRepairNeeded) {
                // if there were bad blocks, verify files to remove bad versions
                log.info(msgR("Blocks failed checksum during compact OR FMF repair needed, go to STEP_5 (verify files)!"
                        + " numBlocksFailedChecksum=" + numBlocksFailedChecksum + ", fmfRepairNeeded=" + fmfRepairNeeded));
                props.setReduceState(ReduceState.STEP_5_VERIFY_FILES).store();
            } else {
                props.setReduceState(ReduceState.OFF).store();
            }
        }
    }

    /**
     * Free space of -1 is unknown and treated as room, as is free space of at least one maximum
     * data file. Below that, with a maximum of 100, a legacy size of 80 and 90 free, the default
     * is kept. If free space only exceeds the fixed fallback size, the maximum is lowered to it.
     * Otherwise out-of-space is reported and false is returned.
     */
    private boolean hasRoom(LegacyMultiBlockArchive legacy) {
        // check for room
        boolean hasRoom = true;
        long freeSpace = resource.getEstimatedFreeSpace(); // -1 means unknown
        long maxDataFileSize = legacy.getMaxBlockDataFileSize();
        if (freeSpace > -1 && freeSpace < maxDataFileSize) {
            // if not enough left for 1 max block data file, refine
            long legacySize = legacy.getLegacyBlockDataFileSizeOnly();
            if (freeSpace > legacySize) {
                // plenty!
                log.info(msgR("Free space is greater than legacy block data file size"
                        + " - legacySize=" + legacySize + ", freeSpace=" + freeSpace));
            } else if (freeSpace > 1021313024L) {
                // fall back to a smaller max block data file size
                log.info(msgR("Using the smaller max block data file size"
                        + " - freeSpace=" + freeSpace));
                legacy.setMaxBlockDataFileSize(1021313024L);
            } else {
                log.warning(msgR("Insufficient space to compact legacy BDF!!!"
                        + " freeSpace=" + freeSpace));
                hasRoom = false;
                OutOfSpaceStats oos = new OutOfSpaceStats(OutOfSpaceStats.OutOfSpaceReason.INSUFFICIENT_COMPACT_SPACE);
                resource.setOutOfSpace(oos);
            }
        }
        return hasRoom;
    }

    /**
     * @param manifest
     * @param duration
     * @return If there is still work to do, it returns false, else true.
     */
    private boolean finishedRun(Manifest manifest, long duration) {
        // Complete means the stored state is back to OFF when reducing, or a finished file pass
        // otherwise. On completion the source reports corruption once per reduction, storing the
        // sent flag before committing and notifying, and clears its maintenance flags. Errors are
        // logged, and stats are always marked not running with the last known state.
        boolean completed = false;
        ReduceState reduceState = ReduceState.OFF;
        try {
            BackupArchiveProperties props = manifestManager.getProperties();
            if (reduceEnabled) {
                reduceState = props.getReduceState();
                completed = reduceState == ReduceState.OFF;
            } else {
                completed = completedFiles;
            }
            if (completed) {
                if (!isBackupTarget) {
                    BackupServerProperties sp = (BackupServerProperties) props;
                    CompactStats compactStats = sp.getRunningCompactStats();
                    int numBadFiles = props.getNumBadFiles();
                    long numBadBlocks = compactStats != null ? compactStats.getNumBlocksFailedChecksum() : 0;
                    if (numBadFiles > 0 || numBadBlocks > 0) {
                        boolean corruptionEmailSent = props.isCorruptionEmailSent();
                        if (!corruptionEmailSent) {
                            props.setCorruptionEmailSent(true).store(); // save before sending notification
                            long tz = System.currentTimeMillis();
                            manifest.getTxLog().commitTransaction(new CorruptionDetected(tz, numBadFiles, numBadBlocks));
                            resource.corruptionDetected(tz, numBadFiles, numBadBlocks);
                        } else {
                            log.info(msgR("Corruption detected email already sent. "));
                        }
                        DebugException e = new DebugException(msg("CORRUPTION DETECTED!"
                                + " numBadFiles=" + numBadFiles + ", numBadBlocks=" + numBadBlocks));
                        log.log(Level.WARNING, e.getMessage(), e);
                    }
                    sp.setMaintenanceRequired(false);
                    sp.clearRunningCompactStats().store();
                }
                long now = System.currentTimeMillis();
                log.info(msg("Completed - setting last maintenance ts to now=" + new Date(now)));
                props.setLastMaintenanceTimestamp(now);
                if (reduceEnabled) {
                    stats.setReductionCompleted(true);
                }
                if (verifyBlocks) {
                    props.setLastVerifyBlocksTimestamp(now);
                    if (isBackupTarget) {
                        ((BackupClientProperties) props).setVerifyBlocks(false);
                    }
                }
                // clear requested
                props.setUserRequested(false);
                props.setNumBadFiles(0);
            }
            // set duration
            long totalDuration = props.getRunDuration() + duration;
            if (reduceEnabled) {
                props.setRunDuration(totalDuration);
            }
            stats.setDuration(totalDuration);
            props.store();
            resource.getManifestManager().initStats();
        } catch (Throwable e) {
            DebugException d = new DebugException(msg("Exception finishing run! " + e), e);
            log.log(Level.WARNING, d.getMessage(), d);
        }
        setStats(false, reduceState);
        return completed;
    }

    /**
     * @param manifest
     * @param entry
     * @param reduce   If true, reduce (prune files and blocks), else just verify all blocks and truncate bad versions
     * @return true when ok, false when the file history or its blocks could not be verified.
     * @throws Exception If there is a IO problem or something else that should be rectified before finishing maintenance.
     */
    private boolean processFile(Manifest manifest, FileManifestEntry entry, boolean reduce) throws Exception {
        SecureFileVersion svf = entry.getSecureFileVersion();
        FileHistory fileHistory = verifyFileHistory(manifest, entry);
        if (fileHistory == null) {
            return false;
        }
        boolean selected = isSelected(manifest, entry);
        if (reduceEnabled && reduce) {
            boolean ok = reduceAndVerifyBlocks(manifest, entry, fileHistory, selected);
            if (!ok) {
                return false;
            }
        } else if (selected) {
            TLongHashSet blocks = verifyBlocks(manifest, svf, fileHistory);
            if (blocks == null) {
                return false;
            }
        }
        return true;
    }

    /**
     * @param manifest
     * @param entry
     * @return Returns a FileHistory if it can be read and has versions, else null after it is truncated if needed.
     * @throws Exception
     */
    private FileHistory verifyFileHistory(Manifest manifest, FileManifestEntry entry) throws Exception {
        FileManifest fm = manifest.getFileManifest();
        SecureFileVersion svf = entry.getSecureFileVersion();
        FileHistory fileHistory;
        try {
            fileHistory = fm.getFileHistory(entry.getFileHistoryPointer());
            fileHistory.setControl(control);
        } catch (FileManifestEntryRemovedException e) {
            log.warning(msgShort("Bad FMF entry was removed while verifying, already truncated"
                    + " - entry=" + entry));
            return null;
        }
        fileHistory.setControl(control);
        if (fileHistory.getNumVersions() == 0) {
            // an empty file history has nothing to restore, truncate it
            log.warning(msgShort("Truncating a backup file that has an empty file history!"
                    + " " + svf.getBackupFile()));
            manifest.truncateBackupFile(svf.getBackupFile().getFileId(), true);
            return null;
        }
        return fileHistory;
    }

    /**
     * @param manifest
     * @param svf
     * @param fileHistory
     * @return Returns the distinct block numbers to keep, else null when the file has bad blocks and was truncated.
     * @throws Exception if there is a problem verifying the blocks
     */
    private TLongHashSet verifyBlocks(Manifest manifest, SecureFileVersion svf, FileHistory fileHistory)
            throws Exception {
        TLongHashSet blockNumbers = getDistinctBlockNumbers(manifest, fileHistory, svf.getFileId(), false);
        if (blockNumbers == null) {
            return null;
        }
        if (!isBackupTarget && (verifyBlocksProcedure != null) && (blockNumbers.size() > 0)) {
            verifyBlocksProcedure.resetMyBlocks(true);
            blockNumbers.forEach(verifyBlocksProcedure);
            Exception e = verifyBlocksProcedure.getException();
            if (e != null) {
                throw e;
            }
            TLongHashSet myBadBlocks = verifyBlocksProcedure.getMyBadBlocks();
            if (myBadBlocks.size() > 0) {
                boolean truncated = removeBadVersions(manifest, svf.getBackupFile(), fileHistory, myBadBlocks);
                if (truncated) {
                    return null;
                } else {
                    numBadFiles++;
                }
                // must recalc blocks to keep
                TLongHashSet newBlockNumbers = getDistinctBlockNumbers(manifest, fileHistory, svf.getFileId(), false);
                return newBlockNumbers;
            } else if (verifySourceLength && svf.isFile()) {
                // all blocks are good, check that the source lengths of the latest version's blocks
                // add up to the source length of the version
                long[] latestBlockList = fileHistory.getLatestBlockList();
                if (latestBlockList != null) {
                    TLongIntHashMap goodBlocks = verifyBlocksProcedure.getMyGoodBlocks();
                    long blocksSrcLength = 0;
                    for (int i = 0; i < latestBlockList.length; i++) {
                        long blockNum = latestBlockList[i];
                        int srcLength = goodBlocks.get(blockNum);
                        if (srcLength <= 0) {
                            // some lengths may not be set
                            log.warning(msgShort("Block with 0 source length, skipping verify source length"
                                    + " - blockNum=" + blockNum + ", srcLength=" + srcLength + ", fileId=" + svf.getFileId()));
                            return blockNumbers;
                        }
                        blocksSrcLength += srcLength;
                    }
                    if (blocksSrcLength != svf.getVersion().getSourceLength()) {
                        log.info(msgShort("Removing latest version because block src lengths don't match!"
                                + " fileId=" + svf.getFileId()
                                + ", blocksSrcLength=" + blocksSrcLength));
                        manifest.removeVersion(svf.getBackupFile(), svf.getTimestamp(), fileHistory, true);
                    }
                }
            }
        }
        return blockNumbers;
    }

    /**
     * A null list means the history's block numbers could not be read; the file is truncated and
     * null tells callers to stop processing it.
     */
    private TLongHashSet getDistinctBlockNumbers(Manifest manifest, FileHistory fileHistory,
                                                 FileId fileId, boolean includeMetadata)
            throws IOException {
        TLongHashSet blockNumbers = fileHistory.getDistinctBlockNumbers(includeMetadata);
        if (blockNumbers == null) {
            // the block numbers could not be read, must truncate
            log.warning(msgShort("Truncating a backup file that has bad blocks in the file history!"
                    + " fileId=" + fileId));
            manifest.truncateBackupFile(fileId, true);
            return null;
        }
        return blockNumbers;
    }

    /**
     * @param manifest
     * @param backupFile
     * @param fileHistory
     * @param badBlocks
     * @return True if the file was truncated, else false if just versions removed.
     * @throws IOException
     * @throws CryptoException
     */
    private boolean removeBadVersions(Manifest manifest, SecureBackupFile backupFile,
                                      FileHistory fileHistory, TLongHashSet badBlocks) throws IOException, CryptoException {
        boolean truncated = false;
        if (!badBlocks.isEmpty()) {
            Stopwatch st = new Stopwatch();
            List<VersionData> toRemove = fileHistory.getVersionDatasWithBadBlocks(badBlocks);
            if (toRemove == null || toRemove.size() > 0) {
                // a null toRemove means the whole file must be truncated
                boolean truncate = toRemove == null;
                String msg = "Missing blocks!"
                        + " - truncate=" + truncate
                        + ", lookup.time(ms)=" + st.getElapsed()
                        + ", #badBlocks=" + badBlocks.size()
                        + (toRemove != null ? ", #toRemove=" + toRemove.size() : "")
                        + ", fileId=" + backupFile.getFileId()
                        + ", " + backupFile
                        + ", " + fileHistory
                        + ", overall.numBadFiles=" + numBadFiles
                        + (commitBadFiles ? ", commitBadFiles=" + commitBadFiles : "");
                if (log.isLoggable(Level.FINER)) {
                    log.finer(msg("removeBadVersions()... " + msg));
                }
                if (truncate) {
                    truncated = true;
                    manifest.truncateBackupFile(backupFile.getFileId(), commitBadFiles);
                    log.warning(msgShort("File truncated! overall.time(ms)=" + st.stop() + ", " + msg));
                } else {
                    manifest.removeVersions(backupFile, fileHistory, toRemove, commitBadFiles);
                    log.warning(msgShort("Version(s) removed! overall.time(ms)=" + st.stop() + ", " + msg + ", FH after=" + fileHistory));
                }
                if (isBackupTarget) {
                    // tell BT to back up the file
                    resource.addForRetry(backupFile);
                }
            }
        }
        return truncated;
    }

    /**
     * The reduction steps including tracking the blocks to keep.
     *
     * @param manifest
     * @param entry
     * @param fileHistory
     * @param selected
     * @throws Exception
     */
    private boolean reduceAndVerifyBlocks(Manifest manifest, FileManifestEntry entry,
                                          FileHistory fileHistory, boolean selected) throws Exception {
        SecureFileVersion sfv = entry.getSecureFileVersion();
        FileId fileId = sfv.getFileId();
        try {
            if (!selected) {
                if (log.isLoggable(Level.FINER)) {
                    log.finer(msgRShort("Removing file that is no longer selected."
                            + " fileId=" + fileId));
                }
                long timestamp = System.currentTimeMillis();
                manifest.removeBackupFile(fileId, timestamp, false);
                numNotSelected++;
                return true;
            }
            if (retentionPolicy != null) {
                if (sfv.getVersion().isDeleted()) {
                    boolean remove = retentionPolicy.shouldRemovedDeletedFile(sfv);
                    if (remove) {
                        if (log.isLoggable(Level.FINER)) {
                            log.finer(msgRShort("Removing file that has been deleted longer than policy."
                                    + " fileId=" + fileId));
                        }
                        long timestamp = System.currentTimeMillis();
                        manifest.removeBackupFile(fileId, timestamp, false);
                        numDeleted++;
                        return true;
                    }
                }
            }
            TLongHashSet blockNumbers = new TLongHashSet();
            if (retentionPolicy != null) {
                SecureBackupFile backupFile = sfv.getBackupFile();
                boolean applyPolicy = true;
                // Policy is skipped only if it was modified before the last maintenance and the
                // newest version predates the start of the previous year. For example, last
                // maintenance 1000, policy modified 500, year start 800 and newest version 700:
                // nothing is removed.
                if (retentionPolicyLastMod > 0 && retentionPolicyLastMod < lastMaintenanceTimestamp) {
                    VersionData last = fileHistory.getLastVersionData();
                    if (last != null && last.getTimestamp() < retentionPolicyBeginningOfPrevYear) {
                        // policy unchanged since last maintenance and the last version is older than the
                        // beginning of the previous year, skip applying the policy
                        applyPolicy = false;
                    }
                }
                if (applyPolicy) {
                    Collection<VersionData> versionsToRemove = retentionPolicy.getVersionsToRemove(fileHistory);
                    if (versionsToRemove.size() > 0) {
                        if (log.isLoggable(Level.FINER)) {
                            log.finer(msgRShort("Removing versions that are beyond policy."
                                    + " fileId=" + fileId
                                    + ", #versionsToRemove=" + versionsToRemove.size()));
                        }
                        manifest.removeVersions(backupFile, fileHistory, versionsToRemove, false);
                        numWithVersionsRemoved++;
                    }
                }
            }
            blockNumbers = verifyBlocks(manifest, sfv, fileHistory);
            if (blockNumbers == null) {
                return false;
            }
            TLongHashSet metadataBlockNumbers = fileHistory.getMetadataBlockNumbers();
            // With a verify procedure, metadata blocks are run through it and the blocks it
            // reports as good are kept; without one, all metadata blocks are kept unchecked.
            if (verifyBlocksProcedure != null) {
                verifyBlocksProcedure.resetMyBlocks(false);
                metadataBlockNumbers.forEach(verifyBlocksProcedure);
                Exception e = verifyBlocksProcedure.getException();
                if (e != null) {
                    throw e;
                }
                TLongIntHashMap myGoodBlocks = verifyBlocksProcedure.getMyGoodBlocks();
                // add blocks that were verified
                blockNumbers.addAll(myGoodBlocks.keys());
            } else {
                // add metadata block numbers without verification
                blockNumbers.addAll(metadataBlockNumbers.toArray());
            }
            // mark block manifest records with the keepBlockState
            if (blockNumbers.size() > 0) {
                long[] numbers = blockNumbers.toArray();
                // Sorted so the block manifest records are marked in ascending block order.
                Arrays.sort(numbers);
                IBlockManifest bmf = manifest.getBlockManifest();
                for (int i = 0; i < numbers.length; i++) {
                    long blockNumber = numbers[i];
                    bmf.markAsKeep(blockNumber, keepBlockState);
                }
            }
        } catch (FileManifestEntryRemovedException e) {
            log.warning(msgRShort("Bad FMF entry was removed while reducing, already truncated"
                    + " - fileId=" + fileId));
        }
        return true;
    }

    /**
     * Checks whether the backup file is still selected by the path set.
     *
     * @return true when selected or when the check could not be made
     */
    private boolean isSelected(Manifest manifest, FileManifestEntry entry) throws IOException {
        SecurePathSet set = pathSet;
        FileManifest fileManifest = manifest.getFileManifest();
        SecureBackupFile backupFile = entry.getSecureFileVersion().getBackupFile();
        try {
            String secureComparePath = fileManifest.getSecureComparePath(backupFile, securePathCache, debuggingFileIds);
            if (set == null) {
                return true;
            }
            boolean selected = pathSet.isSelectedOrParent(secureComparePath, backupFile.isDirectory());
            if (!selected && log.isLoggable(Level.FINEST)) {
                log.finest(msgRShort("Not selected."
                        + " secureComparePath=" + secureComparePath
                        + ", " + entry));
            }
            return selected;
        } catch (MissingParentException e) {
            FileId missingFileId = e.getFileId();
            if (backupFile.isResourceFile() && missingFileId.equals(backupFile.getParentFileId())) {
                log.warning(msgShort("Truncating resource file that is missing a parent!"
                        + " " + backupFile));
                manifest.truncateBackupFile(backupFile.getFileId(), true);
                return false;
            } else if (!missingParentIds.contains(missingFileId)) {
                FileId childFileId = e.getChildFileId();
                log.warning(msgShort("MISSING PARENT!"
                        + " Adding TX!"
                        + " missingFileId=" + missingFileId
                        + ", childFileId=" + childFileId
                        + ", " + entry));
                manifest.getTxLog().commitTransaction(new MissingParent(System.currentTimeMillis(), childFileId));
                missingParentIds.add(missingFileId);
            } else {
                log.finer("Missing parent already addressed"
                        + " - missingFileId=" + missingFileId);
            }
        } catch (InvalidFileIdException e) {
            log.warning(msgRShort("InvalidFileIdException while checking " + backupFile
                    + ", debuggingFileIds=" + debuggingFileIds + ", " + e));
        } catch (StackOverflowError e) {
            DebugException d = new DebugException(msgRShort("StackOverflowError while checking " + backupFile
                    + ", debuggingFileIds=" + debuggingFileIds + ", " + e), e);
            log.log(Level.WARNING, d.getMessage(), d);
        }
        // some issue caused an exception, keep the file
        return true;
    }

    private String msgRShort(String s) {
        return msgShort("REDUCE: " + s);
    }

    private String msgR(String s) {
        return msg("REDUCE: " + s);
    }

    /**
     * Appends the job's full toString, including stats, so msg-based log lines carry the current
     * resume state; msgShort lines carry only the side and id.
     */
    private String msg(String s) {
        return msgShort(s) + "; " + this;
    }

    private String msgShort(String s) {
        // Backup-target messages carry the target id and source-side messages the source id.
        String es = isBackupTarget
                ? "BT[" + manifestManager.getTargetId()
                : "BS[" + manifestManager.getSourceId();
        es += "]";
        return "MAINTJOB: " + es + ": " + s;
    }

    /**
     * Raised on the backup target when a replayed file fails verification or a point ends on a
     * different file. execute rethrows it so callers of the apply methods receive it, while runJob
     * only logs it.
     */
    public static final class ClearTxLogException
            extends Exception {

        private static final long serialVersionUID = 3544999506304425893L;

        public ClearTxLogException(String message) {
            super(message);
        }
    }

    /**
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        StringBuilder buffer = new StringBuilder();
        buffer.append("ArchiveMaintenanceJob[");
        if (manifestManager != null) {
            buffer.append(manifestManager.getBackupId());
        }
        buffer.append(", startEntryNum = ").append(startEntryNum);
        buffer.append(", numInPoint = ").append(numInPoint);
        buffer.append(", verifyBlocks = ").append(verifyBlocks);
        buffer.append(", reduceEnabled = ").append(reduceEnabled);
        // Reduction details appear only while reduce is enabled, keeping log lines short for plain
        // verify runs.
        if (reduceEnabled) {
            buffer.append(", keepBlockState = ").append(keepBlockState);
            buffer.append(", numToProcess = ").append(numToProcess);
            buffer.append(", lastFileId = ").append(lastFileId);
            buffer.append(", confirmLastFileId = ").append(confirmLastFileId);
            buffer.append(", lastReduceTxTimestamp = ").append(lastReduceTxTimestamp);
            buffer.append(", checksumBlocks = ").append(checksumBlocks);
            if (remoteTransaction != null) {
                buffer.append(", remoteTransaction = ").append(remoteTransaction);
            }
        }
        buffer.append(", verifySourceLength = ").append(verifySourceLength);
        buffer.append(", numBadFiles = ").append(numBadFiles);
        buffer.append(", numNotSelected = ").append(numNotSelected);
        buffer.append(", numDeleted = ").append(numDeleted);
        buffer.append(", numWithVersionsRemoved = ").append(numWithVersionsRemoved);
        buffer.append(", numMissingParentIds = ").append(missingParentIds.size());
        buffer.append(", ").append(stats);
        buffer.append("]");
        return buffer.toString();
    }

    /**
     * @see com.renrilin.io.ProgressControl
     */
    public class VerifyBlocksProgressControl implements ProgressControl {

        /**
         * Adds one verified record and publishes stats at most once per second.
         */
        public void increment() throws ControlException {
            ArchiveMaintenanceJob.this.stats.verify().adjustNumCompleted(1);
            setStatsPeriodically();
        }

        public void check() throws ControlException {
            control.check();
        }
    }

    /**
     * @see com.renrilin.io.ProgressControl
     */
    public class Step2ProgressControl implements ProgressControl {

        public void increment() throws ControlException {
            ArchiveMaintenanceJob.this.stats.step2().adjustNumCompleted(1);
            setStatsPeriodically();
        }

        public void check() throws ControlException {
            control.check();
        }
    }

    /**
     * @see com.renrilin.io.ProgressControl
     */
    public class Step3ProgressControl implements ProgressControl {

        public void increment() throws ControlException {
            ArchiveMaintenanceJob.this.stats.step3().adjustNumCompleted(1);
            setStatsPeriodically();
        }

        public void check() throws ControlException {
            control.check();
        }
    }

    /**
     * @see com.renrilin.io.ProgressControl
     */
    public class Step4ProgressControl implements ProgressControl {

        public void increment() throws ControlException {
            ArchiveMaintenanceJob.this.stats.step4().adjustNumCompleted(1);
            setStatsPeriodically();
        }

        public void check() throws ControlException {
            control.check();
        }

        /**
         * Bulk form of increment for operations that complete many blocks at once.
         */
        public void adjustNumCompleted(long num) {
            ArchiveMaintenanceJob.this.stats.step4().adjustNumCompleted(num);
            setStatsPeriodically();
        }
    }

    public interface IArchiveMaintenceResource {
        boolean isBackupTarget();

        ManifestManager getManifestManager();

        ArchiveMaintenanceStats getArchiveMaintenanceStats();

        void setArchiveMaintenanceStats(ArchiveMaintenanceStats stats);

        void validationNeeded(); // only BT

        void corruptionDetected(long tz, int numBadFiles, long numBadBlocks); // only DS

        /**
         * hasRoom treats -1 as an unknown amount of free space.
         */
        long getEstimatedFreeSpace();

        boolean setOutOfSpace(OutOfSpaceStats outOfSpace);

        // retry copy for bad version
        void addForRetry(SecureBackupFile backupFile) throws CryptoException; // only BT

        void backupReady(); // only DS

        void backupNotReady(); // only DS
    }
}
