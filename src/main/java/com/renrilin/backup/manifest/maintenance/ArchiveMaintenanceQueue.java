/*
 * Runs archive maintenance jobs through a pending queue that one loader thread fills and a fixed
 * number of job worker threads drain. start creates a fresh pending queue and starts the load
 * worker and the job workers. The load worker asks the MaintJobLoader for jobs only when the queue
 * is empty and adds them through the manager. Each job worker takes a MaintJob, finds its
 * BackupSource and asks the run rules whether maintenance should run; if so, it runs the job under
 * a MaintControl that checks for stop or cancel and throttles. Completed jobs stay in a list until
 * they are removed by completion time, and the user queue also writes user-requested, reduce-state
 * and maintenance-required properties on the source.
 */
package com.renrilin.backup.manifest.maintenance;

import com.renrilin.backup.BackupEntity;
import com.renrilin.backup.BackupNotReadyCode;
import com.renrilin.backup.BackupSource;
import com.renrilin.backup.TargetBackupManager;
import com.renrilin.backup.manifest.BackupArchiveProperties;
import com.renrilin.backup.manifest.BackupServerProperties;
import com.renrilin.exception.DebugException;
import com.renrilin.io.Control;
import com.renrilin.io.ControlException;
import com.renrilin.lang.ThreadUtils;
import com.renrilin.queue.Queue;
import com.renrilin.queue.QueueWorker;
import com.renrilin.utils.AWorker;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Throttler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Manages the worker threads...
 * 1 to load new manifest maintenance jobs.
 * 1+ worker threads to run manifest maintenance jobs.
 */

public class ArchiveMaintenanceQueue {

    static final Logger log = Logger.getLogger(ArchiveMaintenanceQueue.class.getName());

    /**
     * Time the load worker waits after each pass before it looks at the queue again, unless the
     * wait is ended early.
     */
    private static final long WORKER_DELAY = 300000L; // 5 minutes

    /**
     * One-time wait in the load worker's initialize, so the first load comes up to this long after
     * the thread starts.
     */
    private static final long WORKER_STARTUP_DELAY = 60000L; // 1 minute

    /**
     * Marker date: a loaded job whose user-requested date equals this value is added with both
     * priority and required set.
     */
    protected static final Date REQUIRED_DATE = new Date(315554400000L);

    private final ArchiveMaintenanceManager mgr;

    /**
     * Selects user-queue or system-queue behaviour: thread names, whether setUserRequested touches
     * stored properties, and the flag passed to the run rules and to addMaintJob.
     */
    private final boolean userQueue;

    private final MaintJobLoader loader;

    private final MaintLoadWorker loadWorker;

    /**
     * Number of MaintJobWorker threads created on each start; nothing in this class changes it, so
     * one worker runs.
     */
    private int numJobWorkers = 1;

    /**
     * Guarded by its own monitor; other methods read it only through the snapshot copies made by
     * getJobWorkers.
     */
    private final List<MaintJobWorker> jobWorkers = new ArrayList<MaintJobWorker>(5);

    private final TargetBackupManager backupManager;

    /**
     * Replaced on each start and closed on stop. The current object is also the lock that addJob
     * and containsJob share, which makes the check-then-add atomic. Each worker keeps the queue it
     * was built with.
     */
    private Queue<MaintJob> pending = new Queue<MaintJob>();

    /**
     * Guarded by synchronizing on the list itself; entries stay until removeCompletedJob drops
     * them by completion time.
     */
    private List<MaintJob> completedJobs = new ArrayList<MaintJob>();

    private final Throttler.ThrottlerInstance throttlerInstance;

    /**
     * Starts true, so nothing runs until start. Job workers read it before each job and in every
     * MaintControl.check.
     */
    private boolean stopped = true;

    public ArchiveMaintenanceQueue(ArchiveMaintenanceManager mgr, boolean userQueue,
            TargetBackupManager backupManager, Throttler.ThrottlerInstance throttlerInstance,
            MaintJobLoader loader) {
        this.mgr = mgr;
        this.userQueue = userQueue;
        this.loadWorker = new MaintLoadWorker();
        this.loader = loader;
        this.backupManager = backupManager;
        this.throttlerInstance = throttlerInstance;
    }

    /**
     * @return true if this is the user requested job queue, false if this is the system maintenance job queue
     */
    public boolean isUserQueue() {
        return userQueue;
    }

    // throttles the running job
    private final void throttle() {
        throttlerInstance.throttle();
    }

    /**
     * @return the throttle rate
     */
    public int getRate() {
        // The long run duration is cast to int before dividing; for example, a run duration of 500
        // gives a rate of 50.
        return ((int) throttlerInstance.getRunDuration()) / 10;
    }

    /**
     * @return the backupManager
     */
    protected TargetBackupManager getBackupManager() {
        return backupManager;
    }

    /**
     * Starts the queue. will begin searching for work if necessary
     */
    public synchronized void start() {
        // Only the first start after a stop rebuilds state; a repeated start skips straight to
        // waking the loader.
        if (stopped) {
            stopped = false;
            if (!loadWorker.isRunning()) {
                loadWorker.start();
            }
            // A new queue is required because stop closed the previous one; the workers created
            // next are bound to this instance.
            pending = new Queue<MaintJob>();
            startJobWorkers();
        }
        // Runs on every start call, including when the queue is already started.
        loadWorker.wakeup();
    }

    /**
     * stops the queue. no more maintenance jobs will run or queue until the queue is started.
     */
    public synchronized void stop() {
        // Once set, each running job's next MaintControl.check throws
        // ArchiveMaintStoppedException, and any job a worker takes afterwards is returned from at
        // once.
        stopped = true;
        loadWorker.stop();
        pending.close();
        synchronized (jobWorkers) {
            for (MaintJobWorker j : jobWorkers) {
                // Only flags the worker. A running job ends at its next check call, and stop does
                // not wait for it.
                j.stopJob();
            }
            // After clearing, isRunningJob, cancelJob and getCurrentJobs no longer see the old
            // workers, even if one is still finishing a job.
            jobWorkers.clear();
        }
    }

    private void startJobWorkers() {
        synchronized (jobWorkers) {
            // Workers are numbered from 0 for their thread names, and each is bound to the pending
            // queue current at this moment.
            jobWorkers.clear();
            for (int i = 0; i < numJobWorkers; i++) {
                final MaintJobWorker j = new MaintJobWorker(i, pending);
                jobWorkers.add(j);
            }
        }
        // avoid concurrency problem with starting along with stop
        List<MaintJobWorker> workers = getJobWorkers();
        for (MaintJobWorker j : workers) {
            j.start();
        }
    }

    /**
     * Returns a copy so callers can iterate without holding the lock and without seeing a
     * concurrent clear.
     */
    private List<MaintJobWorker> getJobWorkers() {
        synchronized (jobWorkers) {
            return new ArrayList<MaintJobWorker>(jobWorkers);
        }
    }

    /**
     * @return true if the queue is stopped, false otherwise
     */
    public boolean isStopped() {
        return stopped;
    }

    /**
     * @return true if the queue has been started
     */
    public boolean isStarted() {
        return !stopped;
    }

    /**
     * @return true if the queue is currently running a job for the given guids
     */
    public boolean isRunningJob(long sourceGuid, long targetGuid) {
        // Matches on the guid pair against each worker's current item; workers whose item is null
        // are skipped.
        final List<MaintJobWorker> workers = getJobWorkers();
        for (MaintJobWorker j : workers) {
            final MaintJob job = j.getItem();
            if (job != null && job.sourceGuid == sourceGuid && job.targetGuid == targetGuid) {
                return true;
            }
        }
        return false;
    }

    /**
     * @param sourceGuid
     * @param targetGuid
     * @return true if a job for the given guids is running or pending
     */
    public boolean containsJob(long sourceGuid, long targetGuid) {
        // Taking the pending lock keeps the running-or-pending answer consistent with addJob,
        // which holds the same lock while it calls this method.
        synchronized (pending) {
            // check if it is current
            if (isRunningJob(sourceGuid, targetGuid)) {
                return true;
            }
            // check if it is pending
            return pending.contains(new MaintJob(sourceGuid, targetGuid));
        }
    }

    /**
     * Removes the pending job from the queue.
     *
     * @param sourceGuid
     * @param targetGuid
     * @return true if the job was removed
     */
    public boolean removePendingJob(long sourceGuid, long targetGuid) {
        // Stored user-requested state is cleared only when a queued entry was actually removed; a
        // job that is already running is not touched here.
        final boolean removed = pending.remove(new MaintJob(sourceGuid, targetGuid));
        if (removed) {
            cancelUserRequested(sourceGuid, targetGuid);
        }
        return removed;
    }

    /**
     * @return a list of pending maintenance jobs
     */
    public List<MaintJob> getPendingJobs() {
        return pending.getCopy();
    }

    /**
     * @return a list of at most num pending maintenance jobs
     */
    public List<MaintJob> getPendingJobs(int num) {
        return pending.getCopy(num);
    }

    /**
     * User-requested properties are written even when the job is already queued or running, so a
     * repeat request can still set required or reset the timestamp. The job itself is queued at
     * most once per guid pair.
     */
    void addJob(long sourceGuid, long targetGuid, boolean priority, boolean required) {
        addUserRequested(sourceGuid, targetGuid, priority, required);
        synchronized (pending) {
            if (!containsJob(sourceGuid, targetGuid)) {
                // The second argument is true when the job is either priority or required.
                pending.add(new MaintJob(sourceGuid, targetGuid), priority || required);
            }
        }
    }

    protected final void addUserRequested(long sourceGuid, long targetGuid, boolean priority, boolean required) {
        setUserRequested(sourceGuid, targetGuid, true, priority, required);
    }

    protected final void cancelUserRequested(long sourceGuid, long targetGuid) {
        setUserRequested(sourceGuid, targetGuid, false, false, false);
    }

    /**
     * @param sourceGuid
     * @param targetGuid
     * @param userRequested
     * @param priority
     * @param required
     * @return false if the request could not be cancelled because a reduce is in progress
     */
    protected boolean setUserRequested(long sourceGuid, long targetGuid,
            boolean userRequested, boolean priority, boolean required) {
        // Only the user queue writes stored properties; for the system queue the method returns
        // true and has no side effects.
        boolean ok = true;
        if (userQueue) {
            try {
                final BackupSource source = getBackupSource(sourceGuid, targetGuid);
                if (source != null) {
                    final BackupServerProperties props = source.getManifestMgr().getServerProperties();
                    final boolean previous = props.isUserRequested();
                    if (userRequested) {
                        // The timestamp is reset to 0 on a first request, or on any priority or
                        // required request; a repeated plain request leaves it unchanged.
                        if (!previous || priority || required) {
                            log.info("User requested maintenance.  Clearing last should run check timestamp. " + source);
                            source.setLastShouldRunMaintenanceTimestamp(0L);
                        }
                        // Reduce state moves to QUEUED only when no reduce is already in progress.
                        if (!props.isReducing()) {
                            log.info("User requested maintenance job.  Setting reduce state to QUEUED. " + source);
                            props.setReduceState(BackupArchiveProperties.ReduceState.QUEUED).store();
                        }
                        // No store call follows this setter; the later store on the same props
                        // object comes after setUserRequested.
                        if (required && !props.isMaintenanceRequired()) {
                            props.setMaintenanceRequired(true);
                        }
                    } else {
                        // On cancel, a QUEUED state that never started reducing goes back to OFF.
                        if (props.getReduceState() == BackupArchiveProperties.ReduceState.QUEUED) {
                            log.info("User requested maintenance job was CANCELLED.  Setting QUEUED reduce state to OFF. " + source);
                            props.setReduceState(BackupArchiveProperties.ReduceState.OFF).store();
                        }
                        // If a reduce is under way, the cancel is refused: the timestamp is set to
                        // now, the user-requested flag is left as stored, and false is returned.
                        if (props.isReducing()) {
                            log.info("User requested maintenance job was CANCELLED but in the middle of reduce, delaying run... reduceState=" + props.getReduceState() + ", " + source);
                            source.setLastShouldRunMaintenanceTimestamp(System.currentTimeMillis());
                            ok = false;
                        } else if (props.isMaintenanceRequired()) {
                            props.setMaintenanceRequired(false).store();
                            source.backupReady(BackupNotReadyCode.MANIFEST_MAINTENANCE);
                        }
                    }
                    if (ok) {
                        props.setUserRequested(userRequested).store();
                    }
                    // In both branches, including a refused cancel, the source's stats are
                    // replaced by fresh stats that carry only the current reduce state.
                    final ArchiveMaintenanceStats mstats = new ArchiveMaintenanceStats(source.getSourceId(), source.getTargetId());
                    mstats.setReduceState(props.getReduceState());
                    source.setArchiveMaintenanceStats(mstats);
                }
            } catch (IOException e) {
                final DebugException d = new DebugException(msg("Exception setting user requested flag or QUEUED! " + e + ", sourceGuid=" + sourceGuid + ", targetGuid=" + targetGuid + ", userRequested=" + userRequested), e);
                log.log(Level.WARNING, d.getMessage(), d);
            }
        }
        return ok;
    }

    /**
     * Interrupts the running job.
     *
     * @param sourceGuid
     * @param targetGuid
     * @return true if a job was found and cancelled, false otherwise
     */
    public boolean interruptJob(long sourceGuid, long targetGuid) {
        // Stops the running job but leaves the stored user-requested state in place, unlike
        // cancelJob.
        return cancelJob(sourceGuid, targetGuid, false);
    }

    /**
     * Cancels the running job.
     *
     * @param sourceGuid
     * @param targetGuid
     * @return true if a job was found and cancelled, false otherwise
     */
    public boolean cancelJob(long sourceGuid, long targetGuid) {
        return cancelJob(sourceGuid, targetGuid, true);
    }

    /**
     * Cancels the running job.
     *
     * @param sourceGuid
     * @param targetGuid
     * @return true if a job was found and cancelled, false otherwise
     */
    private boolean cancelJob(long sourceGuid, long targetGuid, boolean removeRequest) {
        // Only a running job is affected; a pending entry stays queued and is handled by
        // removePendingJob.
        final List<MaintJobWorker> workers = getJobWorkers();
        for (MaintJobWorker j : workers) {
            final MaintJob job = j.getItem();
            if (job != null && job.sourceGuid == sourceGuid && job.targetGuid == targetGuid) {
                // Blocks the caller until the job's control reports it is no longer running, or
                // five minutes pass.
                j.cancelJob();
                if (removeRequest) {
                    cancelUserRequested(sourceGuid, targetGuid);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Removes the completed jobs with the given completed time.
     *
     * @param completedTime
     */
    public void removeCompletedJob(long completedTime) {
        // Every entry with exactly that completion time is removed, so jobs that finished in the
        // same millisecond are dropped together.
        synchronized (completedJobs) {
            for (final Iterator<MaintJob> iterator = completedJobs.iterator(); iterator.hasNext();) {
                final MaintJob job = iterator.next();
                if (job.completedTime == completedTime) {
                    iterator.remove();
                }
            }
        }
    }

    /**
     * @return a list of completed maintenance jobs
     */
    public List<MaintJob> getCompletedJobs() {
        synchronized (completedJobs) {
            return new ArrayList<MaintJob>(completedJobs);
        }
    }

    /**
     * @return a list of currently running maintenance jobs
     */
    public List<MaintJob> getCurrentJobs() {
        final List<MaintJob> currentJobs = new ArrayList<MaintJob>();
        final List<MaintJobWorker> workers = getJobWorkers();
        for (MaintJobWorker j : workers) {
            final MaintJob job = j.getItem();
            if (job != null) {
                currentJobs.add(job);
            }
        }
        return currentJobs;
    }

    protected BackupSource getBackupSource(long sourceGuid, long targetGuid) {
        return backupManager.getBackupSource(sourceGuid, targetGuid);
    }

    /**
     * Hook for subclasses; by default it only logs at FINER level.
     */
    protected void completedMaintenanceJob(BackupEntity entity) {
        log.finer("Completed maint job - " + entity);
    }

    protected void skippedMaintenanceJob(BackupEntity entity, long lastMaintenanceTimestamp) {
        log.info("Skipped maint job - lastMaintenanceTimestamp=" + new Date(lastMaintenanceTimestamp) + ", " + entity);
    }

    /**
     * Pushes the next maintenance into the future. Both the last-maintenance and last-verify
     * timestamps become now plus the configured interval; for example, now = 1000 and an interval
     * of 3600000 gives 3601000.
     */
    protected long rejectedMaintenanceJob(BackupEntity entity) {
        try {
            // set the last maintenance to now + interval
            final long maintInterval = backupManager.getConfig().maintenanceInterval.getValue().longValue();
            final long maintTimestamp = System.currentTimeMillis() + maintInterval;

            // write it!
            final BackupArchiveProperties props = entity.getManifestMgr().getProperties();
            log.info("Rejected maint job.  Setting maintTimestamp=" + maintTimestamp + " (" + new Date(maintTimestamp) + "); " + entity);
            props.setLastMaintenanceTimestamp(maintTimestamp);
            props.setLastVerifyBlocksTimestamp(maintTimestamp);

            return maintTimestamp;
        } catch (IOException e) {
            final DebugException d = new DebugException("Exception in rejectedMaintenanceJob! " + e + ", " + entity, e);
            log.log(Level.WARNING, d.getMessage(), d);
            // On IO failure the current time is returned instead of the pushed-forward time.
            return System.currentTimeMillis();
        }
    }

    /**
     * Single thread that refills the pending queue only when it is empty, then waits WORKER_DELAY
     * before the next pass.
     */
    private final class MaintLoadWorker extends AWorker {

        public MaintLoadWorker() {
            super("MaintLoadWorker-" + (userQueue ? "User" : "System"));
        }

        @Override
        protected void initialize() throws Exception {
            // The startup wait comes after base initialisation, and this worker's monitor is held
            // only for the wait.
            super.initialize();
            synchronized (this) {
                wait(WORKER_STARTUP_DELAY);
            }
        }

        @Override
        protected void doWork() throws Throwable {
            // populate the queue
            if (isRunning()) {
                final int size = pending.size();
                // Loading into an empty queue only means a new batch is fetched after the workers
                // have taken the last job, even if some jobs are still running.
                if (size == 0) {
                    final List<MaintJob> moreTodos = loader.getMaintJobs();
                    for (final MaintJob maintJob : moreTodos) {
                        Date userDate = maintJob.getUserRequestedDate();
                        boolean required = userDate != null && REQUIRED_DATE.equals(userDate);
                        // The manager receives this queue's userQueue flag. Priority and required
                        // are both taken from whether the job carries the marker date.
                        mgr.addMaintJob(maintJob.sourceGuid, maintJob.targetGuid, userQueue, required, required);
                    }
                }
            }
            // Checked again so that a stop during loading does not lead into another five-minute
            // wait.
            if (isRunning()) {
                synchronized (this) {
                    wait(WORKER_DELAY);
                }
            }
        }

        @Override
        protected boolean handleException(Throwable e) {
            // Failures of a pass are logged, and true is returned to AWorker.
            final DebugException d = new DebugException(msg("Exception in MaintWorker! " + e), e);
            log.log(Level.WARNING, d.getMessage(), d);
            return true;
        }

    }

    /**
     * by default we just run the job
     *
     * @param amj
     * @return true if the job was completed, false otherwise
     */
    protected boolean runJob(ArchiveMaintenanceJob amj) {
        // Hook for subclasses to wrap the run; the result decides whether the job is recorded as
        // completed.
        final boolean completed = amj.runJob();
        return completed;
    }

    /**
     * Worker thread bound to one pending queue; handle processes one MaintJob from it at a time.
     */
    private class MaintJobWorker extends QueueWorker<MaintJob> {

        /**
         * Per-worker stop flag; stopJob sets it and MaintControl.check reads it.
         */
        private boolean stopped;

        /**
         * Replaced at the start of each handle, so cancelJob acts on the control of the job taken
         * most recently.
         */
        private MaintControl maintControl;

        public MaintJobWorker(int num, Queue<MaintJob> queue) {
            super("MaintJobWorker" + num + "-" + (userQueue ? "User" : "System"), queue);
        }

        @Override
        protected void handle(MaintJob job) {
            try {
                // Created before any early return, so the control exists for every job taken,
                // including jobs that are skipped.
                maintControl = new MaintControl();
                if (ArchiveMaintenanceQueue.this.stopped) {
                    return;
                }
                final BackupSource source = getBackupSource(job.sourceGuid, job.targetGuid);
                if (source == null) {
                    log.warning(msg("Backup entity not found for " + job));
                    return;
                }
                // A source that is already under maintenance is dropped for this pass, not put
                // back in the queue.
                if (source.isArchiveBeingMaintained()) {
                    log.info(msg("BackupEntity is already being maintained. " + source));
                    return;
                }

                try {
                    // A null result means there is nothing to run; skip and reject arrive as
                    // exceptions, each handled by its hook below.
                    final ArchiveMaintenanceJob amj = ArchiveMaintenaceRunRules.shouldRun(source, userQueue, maintControl);
                    if (amj != null) {
                        boolean completed = false;
                        try {
                            job.setStats(amj.getStats());
                            // running covers only the run itself, so cancelJob's wait ends as soon
                            // as runJob returns or throws.
                            maintControl.running = true;
                            completed = runJob(amj);
                        } finally {
                            maintControl.running = false;
                        }
                        if (completed) {
                            // The completion time also serves as the key that removeCompletedJob
                            // matches on.
                            job.setCompletedTime(System.currentTimeMillis());
                            synchronized (completedJobs) {
                                completedJobs.add(job);
                            }
                            // Only completed runs reach the completed list and hook; a run that
                            // returns false is neither recorded nor logged here.
                            completedMaintenanceJob(source);
                        }
                    }
                } catch (ArchiveMaintenaceRunRules.ArchiveMaintenanceSkippedException e) {
                    skippedMaintenanceJob(source, e.getLastMaintenanceTimestamp());
                    return;
                } catch (ArchiveMaintenaceRunRules.ArchiveMaintenanceRejectedException e) {
                    rejectedMaintenanceJob(source);
                    return;
                }

            } catch (Throwable e) {
                // Any other failure, including ArchiveMaintStoppedException from a check, is
                // logged and not rethrown out of handle.
                final DebugException d = new DebugException(msg("Exception in JobWorker! " + e), e);
                log.log(Level.WARNING, d.getMessage(), d);
            }
        }

        public final void cancelJob() {
            // to synchronize access.
            final MaintControl currentMC = maintControl;
            // Reading the field once means the flag and the wait below apply to the same control,
            // even if handle replaces the field meanwhile.
            currentMC.cancelled = true;
            final long waitTime = 300000L;  //5 minutes
            final long start = System.currentTimeMillis();
            // Polls every 100 ms; for example, a job that stops after 2 s ends the wait after
            // about 20 polls, and a job still running after 300000 ms is left running.
            while (currentMC.running && System.currentTimeMillis() - start < waitTime) {
                ThreadUtils.delay(100);
            }
        }

        public final void stopJob() {
            // Only sets the flag; the running job stops at its next check call.
            stopped = true;
        }

        /**
         * Passed to the run rules and the job; each check call is both a stop point and a throttle
         * point.
         */
        private final class MaintControl implements Control {

            private boolean running;

            private boolean cancelled;

            @Override
            public void check() throws ControlException {
                // A queue stop, a worker stop or a per-job cancel each end the job by exception;
                // otherwise the call returns after throttling.
                if (ArchiveMaintenanceQueue.this.stopped || MaintJobWorker.this.stopped || cancelled) {
                    throw new ArchiveMaintStoppedException();
                }
                ArchiveMaintenanceQueue.this.throttle();
            }

        }

    }

    // prefixes log messages
    protected String msg(String s) {
        return "MAINT: " + s;
    }

    public void log() {
        // Writes the queue's state at CONFIG level; the worker list is a snapshot copy.
        log.config("ArchiveMaintenanceManager.loadWorker=" + loadWorker);
        log.config("ArchiveMaintenanceManager.jobWorkers=" + getJobWorkers());
        log.config("ArchiveMaintenanceManager.stopped=" + stopped);
        log.config("ArchiveMaintenanceManager.#pending=" + pending.size());
        log.config("ArchiveMaintenanceManager.throttlerInstance=" + throttlerInstance);
    }

    /**
     * Throw exception if the archive maintenance is stopped
     */
    public static final class ArchiveMaintStoppedException extends ControlException {
        private static final long serialVersionUID = 1338760156223060809L;
    }

    /**
     * Source of jobs for the load worker, which calls it only when the pending queue is empty.
     */
    public static interface MaintJobLoader {

        /**
         * @return the maintenance jobs to queue
         */
        List<MaintJob> getMaintJobs();
        
    }

    /**
     * A job's identity is its source and target guid pair; stats, completion time and user date
     * are extra state.
     */
    public static final class MaintJob {

        // host to backup
        protected final long sourceGuid;

        // where we store the host's backup
        protected final long targetGuid;

        // info about the job
        private ArchiveMaintenanceStats stats;

        private long completedTime;

        private Date userRequestedDate;

        public MaintJob(long sourceGuid, long targetGuid) {
            this.sourceGuid = sourceGuid;
            this.targetGuid = targetGuid;
        }

        /**
         * @return the sourceGuid
         */
        public long getSourceGuid() {
            return sourceGuid;
        }

        /**
         * @return the targetGuid
         */
        public long getTargetGuid() {
            return targetGuid;
        }

        /**
         * @return the stats
         */
        public ArchiveMaintenanceStats getStats() {
            return stats;
        }

        public void setStats(ArchiveMaintenanceStats stats) {
            this.stats = stats;
        }

        /**
         * @return the completedTime
         */
        public long getCompletedTime() {
            return completedTime;
        }

        public void setCompletedTime(long completedTime) {
            this.completedTime = completedTime;
        }

        /**
         * @return the userRequestedDate
         */
        public Date getUserRequestedDate() {
            return userRequestedDate;
        }

        /**
         * @param userRequestedDate the userRequestedDate to set
         */
        public void setUserRequestedDate(Date userRequestedDate) {
            this.userRequestedDate = userRequestedDate;
        }

        /**
         * Equality uses only the guid pair, which lets pending.contains and pending.remove find a
         * queued entry from a new probe job.
         */
        @Override
        public boolean equals(Object obj) {
            final boolean equals = sourceGuid == ((MaintJob) obj).sourceGuid && targetGuid == ((MaintJob) obj).targetGuid;
            return equals;
        }

        @Override
        public String toString() {
            final StringBuffer buffer = new StringBuffer();
            // hashCode is not overridden here, so the printed value is the identity hash, which
            // tells apart instances with the same guids.
            buffer.append(LangUtils.getClassShortName(getClass())).append("@").append(hashCode()).append("[ ");
            buffer.append("sourceGuid=").append(sourceGuid);
            buffer.append(", targetGuid=").append(targetGuid);
            buffer.append("]");
            return buffer.toString();
        }

    }

}
