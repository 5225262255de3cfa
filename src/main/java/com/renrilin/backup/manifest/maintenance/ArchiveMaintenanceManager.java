/*
 * Manages archive maintenance through two queues, one for system-scheduled jobs and one for
 * user-requested or required jobs, and routes each request for a source/target pair to the right
 * one. init must run before any other call, since it creates both queues; they share the backup
 * manager's throttler instance, so maintenance and backups are throttled together. Each queue is
 * filled by a loader that scans the backup sources and keeps those whose archive properties'
 * user-requested flag matches that queue's kind. addMaintJob keeps a pair that is already on the
 * user queue from being added again.
 */
package com.renrilin.backup.manifest.maintenance;

import com.renrilin.backup.BackupSource;
import com.renrilin.backup.TargetBackupManager;
import com.renrilin.backup.manifest.BackupArchiveProperties;
import com.renrilin.utils.Throttler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

public class ArchiveMaintenanceManager {
    final static Logger log = Logger.getLogger(ArchiveMaintenanceManager.class.getName());

    /**
     * Receives jobs that were neither requested nor required; stays null until init runs.
     */
    protected ArchiveMaintenanceQueue systemQueue;
    /**
     * Receives requested or required jobs, and is checked first in addMaintJob, so a pair already
     * here is never added to either queue again.
     */
    protected ArchiveMaintenanceQueue userQueue;

    protected TargetBackupManager backupManager;

    public void init(TargetBackupManager backupManager) {
        this.backupManager = backupManager;

        // share the backup manager's throttler instance with maintenance runs (they are throttled based upon the
        // backup throttling)
        Throttler.ThrottlerInstance throttlerInstance = this.backupManager.getThrottler().getInstance();

        ArchiveMaintenanceQueue.MaintJobLoader systemLoader = new SystemMaintJobLoader();
        systemQueue = new ArchiveMaintenanceQueue(this, false, backupManager, throttlerInstance, systemLoader);

        ArchiveMaintenanceQueue.MaintJobLoader userLoader = new UserMaintJobLoader();
        userQueue = new ArchiveMaintenanceQueue(this, true, backupManager, throttlerInstance, userLoader);
    }

    protected TargetBackupManager getBackupManager() {
        return backupManager;
    }

    public ArchiveMaintenanceQueue getSystemQueue() {
        return systemQueue;
    }

    public ArchiveMaintenanceQueue getUserQueue() {
        return userQueue;
    }

    public void start() {
        systemQueue.start();
        userQueue.start();
    }

    public void stop() {
        systemQueue.stop();
        userQueue.stop();
    }

    /**
     * A user request is always marked both requested and priority; only the required flag comes
     * from the caller.
     */
    public void addUserRequestedMaintJob(long sourceGuid, long targetGuid, boolean required) {
        addMaintJob(sourceGuid, targetGuid, true, true, required);
    }

    /**
     * Example: requested=false and required=false with the pair absent from the user queue puts
     * the job on the system queue with required forced to false. Requested=true instead drops any
     * pending system copy, then adds to the user queue only if the system queue is not running
     * that pair, so a running system job is left to finish.
     */
    public void addMaintJob(long sourceGuid, long targetGuid, boolean requested, boolean priority, boolean required) {
        // NPETODO replace with back to back calls to add job then isActiveJob
        if (!userQueue.containsJob(sourceGuid, targetGuid)) {
            if (requested || required) { // requested or required maintenance always goes on the user queue
                systemQueue.removePendingJob(sourceGuid, targetGuid);
                if (!systemQueue.isRunningJob(sourceGuid, targetGuid)) {
                    userQueue.addJob(sourceGuid, targetGuid, priority, required);
                }
            } else { // push non-requested jobs back to the systemQueue
                systemQueue.addJob(sourceGuid, targetGuid, priority, false);
            }
        }
    }

    /**
     * Sent to both queues because the caller need not know which queue holds the pair.
     */
    public void interruptMaintJob(long sourceGuid, long targetGuid) {
        systemQueue.interruptJob(sourceGuid, targetGuid);
        userQueue.interruptJob(sourceGuid, targetGuid);
    }

    public void cancelMaintJob(long sourceGuid, long targetGuid) {
        systemQueue.cancelJob(sourceGuid, targetGuid);
        userQueue.cancelJob(sourceGuid, targetGuid);
    }

    public void log() {
        log.config("ArchiveMaintenanceManager.systemQueue: ---- ");
        systemQueue.log();
        log.config("ArchiveMaintenanceManager.userQueue: ---- ");
        userQueue.log();
    }

    /**
     * A job loader for {@link ArchiveMaintenanceJob}s by iterating through the backup sources and checking whether
     * their maintenance was user requested.
     */
    private abstract class BackupSourceMaintJobLoader implements ArchiveMaintenanceQueue.MaintJobLoader {
        private final boolean user;

        public BackupSourceMaintJobLoader(boolean user) {
            this.user = user;
        }

        /**
         * Sources not used for backup are never loaded, and a source whose properties throw
         * IOException is logged and skipped, so one unreadable archive does not stop the others
         * from loading.
         */
        public List<ArchiveMaintenanceQueue.MaintJob> getMaintJobs() {
            List<ArchiveMaintenanceQueue.MaintJob> todos = new ArrayList<ArchiveMaintenanceQueue.MaintJob>();
            List<BackupSource> sources = backupManager.getBackupSources();
            for (BackupSource backupSource : sources) {
                if (backupSource.isUsingForBackup()) {
                    try { // getProperties throws exceptions
                        BackupArchiveProperties props = backupSource.getManifestMgr().getProperties();
                        boolean userRequested = props.isUserRequested();
                        if (user == userRequested) { // the queue kind matches how the maintenance was requested
                            todos.add(new ArchiveMaintenanceQueue.MaintJob(backupSource.getSourceId(),
                                    backupSource.getTargetId()));
                        }
                    } catch (IOException e) {
                        log.info("BackupSourceMaintJobLoader: Backup properties not available for " + backupSource);
                    }
                }
            }
            return todos;
        }
    }

    /**
     * {@link ArchiveMaintenanceQueue.MaintJobLoader} for system requested maintenance.
     */
    private class SystemMaintJobLoader extends BackupSourceMaintJobLoader {
        public SystemMaintJobLoader() {
            super(false);
        }
    }

    /**
     * {@link ArchiveMaintenanceQueue.MaintJobLoader} for user requested maintenance.
     */
    private class UserMaintJobLoader extends BackupSourceMaintJobLoader {
        public UserMaintJobLoader() {
            super(true);
        }
    }
}
