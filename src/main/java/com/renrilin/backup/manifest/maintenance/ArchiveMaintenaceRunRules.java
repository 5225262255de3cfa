package com.renrilin.backup.manifest.maintenance;

import com.renrilin.backup.BackupEntity;
import com.renrilin.backup.BackupSource;
import com.renrilin.backup.manifest.BackupArchiveProperties.ReduceState;
import com.renrilin.backup.manifest.BackupServerProperties;
import com.renrilin.backup.manifest.ManifestManager;
import com.renrilin.backup.retention.RetentionPolicy;
import com.renrilin.io.Control;
import com.renrilin.io.path.SecurePathSet;
import com.renrilin.utils.MathUtils;

import java.io.IOException;
import java.util.Date;
import java.util.logging.Logger;

/**
 * Implementation shouldRun method for Archive Maintenance JobSource. It's the 'rules' for what it means to run maintenance on
 * an archive.
 */
public class ArchiveMaintenaceRunRules {
    private static final Logger log = Logger.getLogger(ArchiveMaintenaceRunRules.class.getName());

    /**
     * Thrown when no maintenance is due. It carries the archive's last maintenance timestamp so
     * callers get it without reading the properties again.
     */
    public static class ArchiveMaintenanceSkippedException extends Exception {
        private static final long serialVersionUID = 5145256691433424688L;

        private final long lastMaintenanceTimestamp;

        public ArchiveMaintenanceSkippedException(long lastMaintenanceTimestamp) {
            this.lastMaintenanceTimestamp = lastMaintenanceTimestamp;
        }

        public long getLastMaintenanceTimestamp() {
            return lastMaintenanceTimestamp;
        }
    }
    
    /**
     * Thrown when the manifest version is below 4. This refuses maintenance outright, unlike a
     * skip, which only waits for the next check.
     */
    public static class ArchiveMaintenanceRejectedException extends Exception {        
        private static final long serialVersionUID = 5086101332561955744L;
    
    }


    /**
     * One hour in milliseconds: 1000 * 60 * 60 = 3,600,000.
     */
    private static final long SHOULD_RUN_DELAY = 1000 * 60 * 60;


    /**
     * Returns null when the source should be left alone for now, throws when maintenance is
     * refused or not due, and otherwise builds a job. On a server it may store the QUEUED reduce
     * state as a side effect. The last-asked timestamp is set only on the unavailable, moving and
     * nothing-due paths, so sources that are in use or not used for backup are checked again
     * without the one-hour wait.
     */
    public static ArchiveMaintenanceJob shouldRun(BackupSource source, boolean requested, Control control)
            throws ArchiveMaintenanceRejectedException, ArchiveMaintenanceSkippedException, IOException {
        ManifestManager mgr = source.getManifestMgr();

        // check last time asked
        if (System.currentTimeMillis() - source.getLastShouldRunMaintenanceTimestamp() < SHOULD_RUN_DELAY) {
            // Any call within an hour of the last recorded ask returns here before any other
            // check.
            log.finer("shouldRun(): Recently asked...skipping - lastshouldRunTimestamp="
                    + date(source.getLastShouldRunMaintenanceTimestamp()) + ", " + source);
            return null;
        }

        // only run on manifests where isUsingForBackup is set to true
        if (!source.isUsingForBackup()) {
            log.info("shouldRun(): Not using for backup...skipping - " + source);
            return null;
        }

        // is this source/target being backed up?
        if (source.isInUse()) {
            log.info("shouldRun(): IN USE...skipping - " + source);
            return null;
        }

        // test manifest is available and readable
        if (!mgr.isAvailableAndExists()) {
            log.info("shouldRun(): Manifest is not available...skipping with delay - " + source);
            source.setLastShouldRunMaintenanceTimestamp(System.currentTimeMillis());
            return null;
        }
        
        // test target is being moved
        if (source.getBackupManager().isBeingMoved(source)) {
            log.info("shouldRun(): Manifest is being moved...skipping with delay - " + source);
            source.setLastShouldRunMaintenanceTimestamp(System.currentTimeMillis());
            return null;
        }

        // grab propertes
        BackupServerProperties props = mgr.getServerProperties();

        // test manifest version
        if (props.getManifestVersion() < 4) {
            log.warning("shouldRun(): Manifest is NOT version 4...rejecting - " + source);
            throw new ArchiveMaintenanceRejectedException();
        }

        // requested was true
        boolean intervalReached = false;
        boolean shouldReduce = false;
        if (requested) {
            log.info("shouldRun(): YES, requested was TRUE " + source);
        }

        // Check if scheduled time has happened
        long maintInterval = source.getBackupManager().getConfig().maintenanceInterval.getValue().longValue();
        long lastMaintenanceTimestamp = props.getLastMaintenanceTimestamp();
        intervalReached = hasMaintIntervalBeenReached("MAINT", maintInterval, lastMaintenanceTimestamp, source);

        // setup reduce state
        boolean reduceEnabled = source.getBackupManager().getConfig().reduceEnabled.getValue().booleanValue();
        boolean isClient = source.isBackupTarget();
        ReduceState reduceState = props.getReduceState();
        // A client never starts a reduce; it only finishes steps 3 and 4 once they have begun. A
        // client whose interval was reached, or that was requested, still gets a job, but without
        // reduce settings.
        if (isClient) { // client: only run Steps 3 & 4 if we already started
            if (reduceState == ReduceState.STEP_3_COMPACT_FILES || reduceState == ReduceState.STEP_4_COMPACT_BLOCKS) {
                log.info("shouldRun(): CLIENT, continuing REDUCE. reduceState=" + reduceState + ", " + source);
                shouldReduce = true;
            }
        } else { // server
            if (reduceState != ReduceState.OFF) { // any state other than off means continue it
                log.info("shouldRun(): SERVER, continuing REDUCE. reduceState=" + reduceState + ", " + source);
                shouldReduce = true;
            } else if (intervalReached || requested) { // only run maintenance if apprpriate...
                if (reduceEnabled) {
                    log.info("shouldRun(): SERVER, Maint interval reached. Setting reduce state to QUEUED. " + source);
                    // QUEUED is stored before the job exists. A later call then continues the
                    // reduce through the not-OFF branch even when the interval has not been
                    // reached.
                    props.setReduceState(ReduceState.QUEUED).store();
                    reduceState = props.getReduceState();
                    shouldReduce = true;
                } else {
                    log.info("shouldRun(): Reduction is disabled! " + source);
                }
            }
        }

        // If NOT doing REDUCE and NOT MANUAL request, then it's ok to skip.
        if (!requested && !intervalReached && (!shouldReduce)) {
            // Only reached when nothing was requested, the interval has not passed and no reduce
            // is pending. Setting the timestamp makes calls in the next hour return null early.
            log.fine("shouldRun(): Nothing todo...skipping with delay - " + source);
            source.setLastShouldRunMaintenanceTimestamp(System.currentTimeMillis());
            throw new ArchiveMaintenanceSkippedException(lastMaintenanceTimestamp); // not sure if putting in exception
                                                                                    // it right, but then callers don't
                                                                                    // have to pull
        }

        // create job
        log.info("shouldRun(): Creating AMJ, requested=" + requested + ", intervalReached=" + intervalReached
                + ", shouldReduce=" + shouldReduce + ", reduceState=" + reduceState + ", " + source);
        ArchiveMaintenanceResource resource = new ArchiveMaintenanceResource(source);
        ArchiveMaintenanceJob job = new ArchiveMaintenanceJob(resource, control);

        // Without a reduce, the job keeps its defaults for reduce, block verification, checksums
        // and scrap.
        if (shouldReduce) {
            // set archive retention policy
            RetentionPolicy policy = mgr.getRemoteRetentionPolicy();
            // The archive's remote policy wins. The backup manager's policy for this source is
            // only the fallback.
            if (policy == null) {
                policy = source.getBackupManager().getRetentionPolicy(source);
            }

            // set the source paths
            SecurePathSet pathSet = mgr.getRemoteBackupPaths();

            // setup reduce
            if (reduceEnabled) {
                job.enableReduce(policy, pathSet);
            } else {
                // The stored state can be past OFF from an earlier run while reduce is now
                // disabled. Resetting it to OFF stops later calls from continuing it.
                props.setReduceState(ReduceState.OFF).store();
                log.info("shouldRun(): Reduction is disabled! Setting to OFF. " + source);
            }

            // test for time to verify block indexes
            boolean required = props.isMaintenanceRequired();
            boolean verifyBlocks = source.getBackupManager().getConfig().verifyBlocksEnabled.getValue().booleanValue();
            if (verifyBlocks) {
                // Required maintenance verifies blocks whenever verification is enabled,
                // regardless of its interval.
                if (!required) {
                    long verifyBlocksInterval = source.getBackupManager().getConfig().verifyBlocksInterval.getValue()
                            .longValue();
                    long lastVerifyBlocksTimestamp = props.getLastVerifyBlocksTimestamp();
                    verifyBlocks = hasVerifyBlocksIntervalBeenReached(verifyBlocksInterval, lastVerifyBlocksTimestamp);
                    if (!verifyBlocks) {
                        log.info("shouldRun(): Block verification time has not been reached, disabled! lastVerifyBlocksTimestamp=" +
                            new Date(lastVerifyBlocksTimestamp) + ", verifyBlocksInterval=" + verifyBlocksInterval + ", " + source);
                    }
                }
            } else {
                log.info("shouldRun(): Block verification is disabled! " + source);
            }
            job.setVerifyBlocks(verifyBlocks);

            // test for check block checksum (MD5)
            boolean checksumBlocks = source.getBackupManager().getConfig().checksumBlocksEnabled.getValue()
                    .booleanValue();
            if (!checksumBlocks) {
                log.info("shouldRun(): Block checksum (MD5) is disabled! " + source);
            }
            job.setChecksumBlocks(checksumBlocks);

            // set scrap percent
            double scrapPercentAllowed;
            // Verifying blocks forces full compaction (-1). A manual request allows no scrap (0).
            // Otherwise the configured whole percent, such as 25, is turned into a ratio of 100.
            if (verifyBlocks) { // ...force compaction when verifying blocks...
                log.info("shouldRun(): Scrap% is -1 (FORCE_COMPACT); " + source);
                scrapPercentAllowed = -1.0;
            } else if (requested) { // ...don't leave any scrap block on a manual request...
                log.info("shouldRun(): Scrap% is 0 (NO_SCRAP); " + source);
                scrapPercentAllowed = 0.0;
            } else { // ...otherwise, use the configured value
                int scrapPercentAsInt = source.getBackupManager().getConfig().scrapPercentAllowed.getValue().intValue();
                scrapPercentAllowed = MathUtils.getRatio(scrapPercentAsInt, 100.0);
                log.info("shouldRun(): Scrap% is " + scrapPercentAllowed + "; " + source);
            }
            job.setScrapPercentAllowed(scrapPercentAllowed);
        }

        return job;
    }


    /**
     * Test if the time between the last time we did maintenance has passed.
     */
    private static boolean hasMaintIntervalBeenReached(String type, long interval, long lastTime,
            BackupEntity backupEntity) {
        // The floor is one day: 24 * 60 * 60 * 1000 = 86,400,000 ms. A lastTime of 0 is always
        // past the interval. Exactly one interval elapsed does not count, because the test is
        // strictly greater.
        if (interval < 86400000L) { // never go lower than one day
            interval = 86400000L;
        }
        long now = System.currentTimeMillis();
        if (now - lastTime > interval) {
            log.info("shouldRun(): YES, " + type + " beyond interval - now=" + date(now) + ", lastTime="
                    + date(lastTime) + ", interval=" + interval + ", " + backupEntity);
            return true;
        }
        return false;
    }


    /**
     * Test if the time between the last time we did verified the block indexes has passed.
     */
    private static boolean hasVerifyBlocksIntervalBeenReached(long interval, long lastTime) {
        // Same one-day floor and strict comparison as the maintenance interval.
        if (interval < 86400000L) { // never go lower than one day
            interval = 86400000L;
        }
        long now = System.currentTimeMillis();
        if (now - lastTime > interval) {
            return true;
        }
        return false;
    }


    private static String date(long ts) {
        return new Date(ts).toString();
    }
}
