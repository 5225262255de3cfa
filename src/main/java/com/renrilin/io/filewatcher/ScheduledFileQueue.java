package com.renrilin.io.filewatcher;

import com.renrilin.event.IEvent;
import com.renrilin.event.Listener;
import com.renrilin.io.exclusions.PatternListExclusions;
import com.renrilin.io.filewatcher.drivers.CacheFileWatcherDriver;
import com.renrilin.io.filewatcher.events.FileCreatedEvent;
import com.renrilin.io.filewatcher.events.FileDeletedEvent;
import com.renrilin.io.filewatcher.events.FileModifiedEvent;
import com.renrilin.io.filewatcher.events.FinishedEvent;
import com.renrilin.io.path.Path;
import com.renrilin.io.path.PathSelectionRules;
import com.renrilin.utils.AWorker;
import com.renrilin.utils.IPatternList;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ScheduledFileQueue {

    private static final Logger                log                      = Logger.getLogger(ScheduledFileQueue.class
                                                                            .getName());

    // we will never schedule delayed events less than this
    private static final long                  MINIMUM_DELAY            = 60000L;

    /**
     * Floor for the manual check interval. Also the short settling wait at the start of each check
     * pass.
     */
    private static final long                  MINUMUM_MANUAL_CHECK_INTERVAL
                                                                        = 5000L;

    /**
     * Null until a non-null driver is set, and again after stop().
     */
    private FileChangePublisher                      fileChangePublisher;

    /**
     * Created by the first startManualWatching and discarded by stopWatchingAll.
     */
    private FileChangePublisher                      manualFileChangePublisher;

    // interval for check for manual changes
    private long                               manualFileChangeCheckInterval
                                                                        = 30000L;

    // tells you when files change
    private final IScheduledFileQueueListener  listener;

    // always on; only reported in toString
    private final boolean                      rollup                   = true;

    /**
     * Keyed by file, so each file has at most one pending action. This map is also the monitor for
     * watchPaths, nextScheduledTime, flushing and the check worker's waits.
     */
    private final Map<File, ScheduledFileAction>
                                               actions                  = new HashMap<File, ScheduledFileAction>();

    // the magic delay between us detecting the file and us responding to it
    private long                               scheduledDelay           = 5 * 60 * 1000L;

    // the time in milliseconds when we next want to send actions to
    // the listener
    private long                               nextScheduledTime;

    // the paths being watched; used to stop the parent search when no
    // top-level files are set
    private final HashSet<File>                watchPaths               = new HashSet<File>();

    // rules used to determine whether a file is selected to be watched
    private PathSelectionRules                 rules;

    // set by the rules
    private HashSet<File>                      topLevelFiles;

    // calls back with events based on our schedule
    private final CheckWorker                  checkWorker;
    private final QueueChangeWorker            queueChangeWorker;

    // if true, adding an action does not wake the check worker; a finished
    // event does instead (when notifyNow is set)
    private boolean                            delayCheck;

    // if true, a finished event wakes the check worker
    private boolean                            notifyNow;

    // filters repeated created/modified events for the same file
    private final EventFilter                  eventFilter              = new EventFilter();

    // true if all scheduled actions should be sent to client quickly
    private boolean                            flushing;

    // event listener (determines which file driver events to listen for)
    private Listener                           watcherListener;

    // *******************************************************************************************
    // ** Constructors
    // *******************************************************************************************

    public ScheduledFileQueue(IScheduledFileQueueListener l) {
        // No driver means no publisher until setFileWatcherDriver is given one.
        this(l, null, false);

        watcherListener = new Listener(this);
    }

    public ScheduledFileQueue(IScheduledFileQueueListener l, IFileWatcherDriver driver,
        boolean notification) {
        listener = l;

        watcherListener = new Listener(this);

        // Uses watcherListener, so that must be assigned first.
        setFileWatcherDriver(driver, notification);

        checkWorker = new CheckWorker("SFQ-CW");
        queueChangeWorker = new QueueChangeWorker("SFQ-QCW");
    }

    // *******************************************************************************************
    // ** Configuration
    // *******************************************************************************************

    /**
     * Only takes effect before manual watching is started.
     */
    public void setManualFileChangeCheckInterval(long manualFileChangeCheckInterval) {
        // Values below the floor are raised to it, e.g. 1000 becomes 5000. The interval is read
        // only when the manual publisher is first created.
        if (manualFileChangeCheckInterval >= MINUMUM_MANUAL_CHECK_INTERVAL) {
            log.info("SFQ: Setting manualFileChangeCheckInterval=" + manualFileChangeCheckInterval);
            this.manualFileChangeCheckInterval = manualFileChangeCheckInterval;
        } else {
            log.info("SFQ: Manual check interval too small (" + manualFileChangeCheckInterval
                    + "), using minimum=" + MINUMUM_MANUAL_CHECK_INTERVAL);
            this.manualFileChangeCheckInterval = MINUMUM_MANUAL_CHECK_INTERVAL;
        }
    }

    /**
     * A null driver leaves the publisher and delayCheck unchanged.
     */
    public void setFileWatcherDriver(IFileWatcherDriver driver, boolean notification) {
        if (driver != null) {
            delayCheck = notification;
            this.fileChangePublisher = new FileChangePublisher(driver);
            this.fileChangePublisher.addListener(watcherListener, IEvent.class);
        }
    }

    public boolean isScheduleRunning() {
        return checkWorker.isRunning();
    }

    /**
     * Has no effect until a driver is set.
     */
    public void setIgnoreList(IPatternList ignoreList) {
        if (fileChangePublisher != null) {
            fileChangePublisher.setExclusions(new PatternListExclusions(ignoreList));
        }
    }

    /**
     * Values below MINIMUM_DELAY are raised to it, e.g. 10000 becomes 60000. Only an actual change
     * resets the next run and shifts queued actions.
     */
    public void setScheduledDelay(long scheduledDelay) {
        log.info(msg("set scheduledDelay=" + scheduledDelay));
        long oldScheduledDelay = this.scheduledDelay;
        this.scheduledDelay = scheduledDelay;

        // make sure we have a reasonable minimum
        if (this.scheduledDelay < MINIMUM_DELAY) {
            this.scheduledDelay = MINIMUM_DELAY;
        }

        if (oldScheduledDelay != this.scheduledDelay) {
            nextScheduledTime = System.currentTimeMillis() + this.scheduledDelay;

            // we need to move everything, all our schedules based on the delay
            // not just our scheduledTime
            adjustScheduledTimes(oldScheduledDelay, this.scheduledDelay);
        }
    }

    /**
     * rules must not be null. Their top-level paths replace watchPaths as the stop set for the
     * parent search.
     */
    public void setPathSelectionRules(PathSelectionRules rules) {
        this.rules = rules;
        topLevelFiles = new HashSet<File>();
        Collection<Path> parentPaths = this.rules.getTopLevelPaths();
        for (Path path : parentPaths) {
            topLevelFiles.add(new File(path.getSafePath()));
        }
    }

    // *******************************************************************************************
    // ** Start/Stop
    // *******************************************************************************************

    public void startSchedule() {
        log.info(msg("Start schedule"));
        synchronized(actions) {
            if (!checkWorker.isRunning()) {
                checkWorker.start();
            }
            if (!queueChangeWorker.isRunning()) {
                queueChangeWorker.start();
            }
            nextScheduledTime = System.currentTimeMillis() + scheduledDelay;
        }
    }

    /**
     * Queued actions stay in place; only dispatch stops.
     */
    public void stopSchedule() {
        log.info(msg("Stop schedule"));
        synchronized(actions) {
            checkWorker.stop();
            queueChangeWorker.stop();
        }
    }

    /**
     * Ignored while no publisher is set. The path also ends the parent search when no top-level
     * files are set.
     */
    public void startWatching(File path) throws Exception {
        if (fileChangePublisher != null) {
            synchronized(actions) {
                watchPaths.add(path);
            }
            log.info("SFQ: Watching " + path);
            fileChangePublisher.startWatching(path);
        }
    }

    public void stopWatchingAll() {
        stopManualFileChangePublisher();

        // The paths are copied under the lock so the publisher is called without holding it.
        Collection<File> pathsCopy;
        synchronized(actions) {
            pathsCopy = new ArrayList<File>(watchPaths);
            watchPaths.clear();
        }

        // Only paths this queue watches are stopped: with none, the driver may not have started (or stopped with
        // the last publisher), and there is nothing to stop.
        if (fileChangePublisher != null && !pathsCopy.isEmpty()) {
            log.info("SFQ: Stop watching all paths " + pathsCopy);
            fileChangePublisher.stopWatchingAll(pathsCopy);
        }

        synchronized(actions) {
            actions.clear();
            eventFilter.clear();
        }

        // Reports the now empty queue to the listener.
        queueChangeWorker.queueChange();
    }

    private void stopManualFileChangePublisher() {
        if (manualFileChangePublisher != null) {
            manualFileChangePublisher.stop();
            manualFileChangePublisher.removeListener(watcherListener);
            manualFileChangePublisher = null;
        }
    }

    /**
     * Workers stop before watching is torn down. Nulling the publisher afterwards makes
     * startWatching and setIgnoreList no-ops.
     */
    public void stop() {
        stopSchedule();
        stopWatchingAll();

        if (fileChangePublisher != null) {
            fileChangePublisher.stop();
            fileChangePublisher.removeListener(watcherListener);
            fileChangePublisher = null;
        }
    }

    /**
     * The first call creates a polling driver with the current interval; later calls reuse it.
     * Watching is not deep.
     */
    public void startManualWatching(File path) throws Exception {
        if (manualFileChangePublisher == null) {
            CacheFileWatcherDriver cacheFileWatcherDriver = new CacheFileWatcherDriver();
            cacheFileWatcherDriver.setCheckInterval(manualFileChangeCheckInterval);
            cacheFileWatcherDriver.setRecordLastModified(true);
            manualFileChangePublisher = new FileChangePublisher(cacheFileWatcherDriver);
            manualFileChangePublisher.addListener(watcherListener, IEvent.class);
        }
        manualFileChangePublisher.startWatching(path, false/* deep */);
    }

    // *******************************************************************************************
    // ** Queue Management
    // *******************************************************************************************

    // action types: 0 = created, 1 = modified, 2 = deleted

    public void handleFileCreatedEvent(FileCreatedEvent event) {
        // handle the event
        addAction(event.getFile(), 0);
    }

    public void handleFileModifiedEvent(FileModifiedEvent event) {
        // handle the event
        addAction(event.getFile(), 1);
    }

    public void handleFileDeletedEvent(FileDeletedEvent event) {
        // handle the event
        addAction(event.getFile(), 2);
    }

    /**
     * Only used when the driver was set with notification, in which case added actions do not wake
     * the check worker themselves. notifyNow is cleared after each check pass.
     */
    public void handleFinishedEvent(FinishedEvent event) {
        if (delayCheck && notifyNow) {
            checkWorker.wakeup();
        }
    }

    private void addAction(File file, int action) {
        long approxScheduledTime = System.currentTimeMillis() + scheduledDelay;
        addAction(new ScheduledFileAction(file, action, approxScheduledTime));
    }

    public void handleEvent(IEvent event) {
        log.warning("SFQ: Default handleEvent - event=" + event);
    }

    // ***************************************************************************************************
    // ** Queue manipulation
    // ***************************************************************************************************

    // schedules a modified action for the file after the given delay
    public void addRetry(File file, long retryTime) {
        long approxScheduledTime = System.currentTimeMillis() + retryTime;
        addAction(new ScheduledFileAction(file, 1, approxScheduledTime));
    }

    // true if a created/modified action for the same file was seen recently;
    // otherwise the file is recorded in the filter
    private boolean filtered(ScheduledFileAction action) {
        boolean filtered = false;

        // obtain the type
        int type = action.getAction();

        if (type == 0 || type == 1) {
            // obtain the file
            File file = action.getFile();

            // check the filter
            if (eventFilter.hasRecentEntry(file)) {
                // flag the event to be filtered
                filtered = true;
            } else {
                eventFilter.addEntry(file);
            }
        }

        return filtered;
    }

    // *******************************************************************************************

    private void addAction(ScheduledFileAction action) {
        try {
            File file = action.getFile();
            if (!isSelected(file)) {
                if (log.isLoggable(Level.FINEST)) {
                    log.finest("SFQ: File not in selected path set - file=" + file);
                }
                return;
            }

            // addToQueue
            boolean queueChanged = false;

            synchronized(actions) {
                // Defaults to the planned run time, so the wakeup test below stays false unless a
                // new entry is actually due earlier.
                long actionScheduledTime = nextScheduledTime;

                ScheduledFileAction lastAction = actions.get(file);
                if (lastAction != null) {
                    // it's in the queue
                    int lastType = lastAction.getAction();
                    int type = action.getAction();

                    if (lastType == 0) {
                        if (type == 2) {
                            if (actions.remove(file) == null) {
                                log.warning("SFQ: Problem removing action=" + action);
                            } else {
                                // queueChanged
                                queueChanged = true;
                            }
                        }
                    } else if (lastType == 1) {
                        if (type == 2) {
                            lastAction.setAction(type);
                        }
                    } else if (lastType == 2) {
                        // take the new action....
                        lastAction.setAction(type);
                    }

                    // update the size (if possible)
                    if (lastAction.setFileSize(file)) {
                        // queueChanged
                        queueChanged = true;
                    }

                    // An existing entry keeps its original scheduled time, so repeated events for
                    // a busy file do not keep postponing it.
                    actionScheduledTime = lastAction.getScheduledTime();

                } else {

                    // check if we have a parent, if we don't then we need to go in the queue
                    // (not checked for deleted actions)
                    ScheduledFileAction parentAction = null;
                    // A created or modified file under a directory that is already queued is
                    // tracked as a child of that entry instead of getting its own. Deletes always
                    // get their own entry. The queue counts as changed even when the child is
                    // filtered.
                    if (action.getAction() != 2
                            && (parentAction = getParent(file)) != null) {
                        if (log.isLoggable(Level.FINEST)) {
                            log.finest("SFQ: Parent exists...skipping - action=" + action);
                        }
                        if (parentAction != null) {
                            if (!filtered(action)) {
                                parentAction.trackChild(file);
                            } else {
                                if (log.isLoggable(Level.FINER)) {
                                    log.finer("SFQ: Child action is filtered, skipping... action=" + action);
                                }
                            }

                            // queueChanged
                            queueChanged = true;
                        }
                    } else {
                        // add us to the queue
                        actions.put(file, action);

                        // queueChanged
                        queueChanged = true;
                        actionScheduledTime = action.getScheduledTime();
                    }

                }

                if (queueChanged) {
                    queueChangeWorker.queueChange();
                }

                // wake the check worker if this action is due before the next scheduled run
                if (!delayCheck && actionScheduledTime < nextScheduledTime) {
                    if (log.isLoggable(Level.FINER)) {
                        log.finer("SFQ: WAKEUP CHECK WORKER");
                    }
                    // sets wakeup flag to true
                    checkWorker.wakeup();
                }
            }
        } catch (Exception e) {
            log
                    .log(Level.WARNING, msg("Exception adding a file change action! - action=" + action + ", e="
                        + e), e);
        }
    }

    /**
     * numFiles counts each entry plus its tracked children. numBytes reads the current length of
     * each non-directory file, and File.length() gives 0 for a missing file. nextScheduledTime is
     * the earliest entry, or 0 when the queue is empty.
     */
    public ScheduledFileStats getStats() {
        ScheduledFileStats stats;

        synchronized(actions) {
            stats = new ScheduledFileStats();

            for (ScheduledFileAction action : actions.values()) {

                stats.updateNextScheduleTime(action.getScheduledTime());
                stats.numFiles++;

                stats.numFiles += action.getNumChildren();

                File file = action.getFile();
                if (!file.isDirectory()) {
                    stats.numBytes += file.length();
                }
                stats.numBytes += action.getSizeOfChildren();

            }
        }

        return stats;
    }

    private boolean isSelected(File file) {
        // if selection rules are set, check to see if we should add the action
        if (rules != null) {
            return rules.isSelected(file);
        }
        return true;
    }

    /**
     * Walks up through the ancestors and returns the nearest queued one. It stops at the file
     * system root, or at an ancestor in the stop set: the top-level files from the rules if they
     * are set, otherwise the watch paths. A queued stop-set directory is still found, because the
     * map is checked first. Example: for /a/b/c.txt with /a queued, /a's action is returned. The
     * caller must hold the actions lock.
     */
    private ScheduledFileAction getParent(File file) {
        ScheduledFileAction parentAction = null;

        // get the parent file
        File parent = file.getParentFile();

        if (parent != null) {
            if (actions.containsKey(parent)) {
                parentAction = actions.get(parent);
            } else {
                // get the higher-level parents so we can stop recursing.
                Collection<File> parentsSet = topLevelFiles != null ? topLevelFiles : watchPaths;
                if (!parentsSet.contains(parent)) {
                    // go check grand parents
                    parentAction = getParent(parent);
                }
            }
        }

        return parentAction;
    }

    /**
     * Shifts every entry by the change in delay, but never earlier than now plus the new delay.
     * Example: going from 300000 to 60000 gives diff -240000. An action due in 200000 would land
     * 40000 in the past, so it is set to now + 60000. Afterwards the check worker is woken so it
     * recomputes its wait.
     */
    private void adjustScheduledTimes(long oldScheduledDelay, long scheduledDelay) {
        synchronized(actions) {
            if (actions.size() > 0) {
                long minimumNewTime = System.currentTimeMillis() + scheduledDelay;

                // stretch or shorten every entry by the difference
                long diff = scheduledDelay - oldScheduledDelay;

                for (ScheduledFileAction action : actions.values()) {
                    long scheduledTime = action.getScheduledTime() + diff;

                    // make sure the new time is not less than the remainder
                    action.setScheduledTime(Math.max(scheduledTime, minimumNewTime));
                }
                // fire queue change
                queueChangeWorker.queueChange();
            }
        }

        checkWorker.wakeup();
    }

    /**
     * Setting every entry to now minus 60000 makes all of them due at the next pass. The flushing
     * flag also skips that pass's initial 5-second wait, and the flag is cleared at the end of the
     * pass.
     */
    public void flushScheduledFiles() {
        synchronized(actions) {
            // change each actions delay time to be now, minus the minimum
            // interval.
            // this guarantees the next run will pick up everything
            long scheduledTime = System.currentTimeMillis() - MINIMUM_DELAY;

            for (ScheduledFileAction action : actions.values()) {
                action.setScheduledTime(scheduledTime);
            }

            // set the flushing flag so the next run processes everything
            flushing = true;
            checkWorker.wakeup();
        }
    }

    public boolean isFlushing() {
        synchronized(actions) {
            return flushing;
        }
    }

    // ***************************************************************************************************
    // ** Worker classes
    // ***************************************************************************************************

    private class CheckWorker extends AWorker {
        /**
         * Set by wakeup() under the actions lock, so a wakeup that arrives while a pass is being
         * processed skips the long wait. It is cleared after every pass.
         */
        private boolean wakeup;

        public CheckWorker(String name) {
            super(name);
        }

        @Override
        public void start() {
            log.finer("SFQ: CheckWorker.start() called.");
            super.start(true);
        }

        @Override
        public void stop() {
            log.finer("SFQ: CheckWorker.stop() called.");
            super.stop();
        }

        @Override
        public void finish() throws Exception {
            log.finer("SFQ: CheckWorker.finish() called.");
            super.finish();
        }

        @Override
        protected void doWork() throws Exception {
            ScheduledFileQueue queue = ScheduledFileQueue.this;

            final Logger log = ScheduledFileQueue.log;

            if (log.isLoggable(Level.FINER)) {
                log.finer("SFQ: Check worker checking for todos");
            }

            // ** Check to see if there's some work to do...

            synchronized(queue.actions) {
                // wait a short time, this will let the queue
                // catch up -- only make this delay in normal mode
                if (!flushing) {
                    // Releases the lock while waiting, and wakeup() ends it early.
                    queue.actions.wait(MINUMUM_MANUAL_CHECK_INTERVAL);
                }
            }

            // check running
            if (!isRunning()) {
                flushing = false;
                return;
            }

            ArrayList<ScheduledFileAction> todos = new ArrayList<ScheduledFileAction>();
            long now = System.currentTimeMillis();
            long nextWaitTime = queue.scheduledDelay;

            // find all the actions we are past due
            synchronized(queue.actions) {
                // set important default
                queue.nextScheduledTime = now + queue.scheduledDelay;

                if (queue.actions.size() > 0) {
                    for (Iterator<ScheduledFileAction> iter = queue.actions.values().iterator(); iter.hasNext();) {
                        ScheduledFileAction action = iter.next();
                        long scheduledTime = action.getScheduledTime();
                        // The 30-second margin batches actions that are nearly due. For example,
                        // an action due 20 s from now is sent with this pass rather than costing
                        // another wait.
                        if (scheduledTime <= now + 30000L) {
                            // due, or due within the next 30 seconds
                            todos.add(action);
                            // remove it from the queue
                            iter.remove();
                        } else {
                            // keep track of the next skipped time, we will
                            // set it/wait until then...
                            long nextTime = scheduledTime - now;
                            // The wait becomes the time until the earliest remaining action,
                            // capped at scheduledDelay. Example: with a delay of 300000 and
                            // actions due in 90000 and 120000, the worker waits 90000.
                            if (nextTime < nextWaitTime) {
                                nextWaitTime = nextTime;
                                queue.nextScheduledTime = scheduledTime;
                            }
                        }
                    }
                }
            }

            if (log.isLoggable(Level.FINER)) {
                log.finer("SFQ: nextScheduledTime=" + new Date(queue.nextScheduledTime));
            }

            // send the events
            if (todos.size() > 0) {
                if (log.isLoggable(Level.FINER)) {
                    log.finer("SFQ: Check worker found some todos - num=" + todos.size());
                }

                // The listener runs outside the actions lock, so event threads can keep adding
                // actions while it works.
                queue.listener.handleScheduledFileActions(todos);

                queue.queueChangeWorker.queueChange();
            }

            // clear the notify flag after the actions were sent to the listener
            notifyNow = false;

            // ** Now, wait until we apparently have something to do

            synchronized(queue.actions) {
                flushing = false;

                if (!wakeup) {
                    // how long should we wait?
                    long timeout = nextWaitTime;

                    // default to something small
                    if (timeout <= 0) {
                        // Object.wait(0) would block until notified, so a non-positive timeout is
                        // turned into 1 ms.
                        timeout = 1;
                    }

                    if (log.isLoggable(Level.FINE)) {
                        log.fine("SFQ: Check worker waiting - nextWaitTime(ms)=" + timeout);
                    }

                    queue.actions.wait(timeout);
                }

                wakeup = false;

            } // synchronized
        }

        // called from addAction
        @Override
        public void wakeup() {
            synchronized(actions) {
                actions.notifyAll();
                wakeup = true;
            }
        }

        @Override
        protected boolean handleException(Throwable e) {
            log.log(Level.WARNING, msg("Exception in FileChangeManager.CheckWorker! " + e), e);
            return true;
        }
    }

    private class QueueChangeWorker extends AWorker {

        private static final long CHANGE_DELAY = 2000;

        private boolean           queueChange;

        private long              lastQueueChangeTime;

        public QueueChangeWorker(String name) {
            super(name);
        }

        @Override
        public void start() {
            log.finer("SFQ: QueueChangeWorker.start() called.");
            super.start(true);
        }

        @Override
        public void stop() {
            log.finer("SFQ: QueueChangeWorker.stop() called.");
            super.stop();
        }

        @Override
        public void finish() throws Exception {
            log.finer("SFQ: QueueChangeWorker.finish() called.");
            super.finish();
        }

        private void queueChange() {
            queueChange = true;
            this.wakeup();
        }

        /**
         * After a change it waits up to CHANGE_DELAY so bursts coalesce. It reports stats to the
         * listener at most once per CHANGE_DELAY and prunes the event filter at the same time.
         */
        @Override
        protected void doWork() throws Exception {
            synchronized(this) {
                if (queueChange) {
                    // Wait CHANGE_DELAY then check if anything has changed
                    wait(CHANGE_DELAY);
                } else {
                    // wait(0) blocks until notified.
                    wait(0);
                }
                queueChange = false;
            }
            // check running
            if (!isRunning()) { return; }

            long now = System.currentTimeMillis();
            if (now - lastQueueChangeTime >= CHANGE_DELAY) {
                // Only fire queue change if it has been at least CHANGE_DELAY since last change
                lastQueueChangeTime = now;
                ScheduledFileStats stats = getStats();
                listener.handleQueueChange(stats);
                // Pruning rides on the rate-limited stats update.
                eventFilter.removeOldEntries();
            } else {
                // Too soon to report; keep the change pending so the next pass reports it.
                synchronized(this) {
                    queueChange = true;
                }
            }
        }

        @Override
        protected boolean handleException(Throwable e) {
            log.log(Level.WARNING, msg("Exception in FileChangeManager.QueueChangeWorker! " + e), e);
            return true;
        }
    }

    // ***************************************************************************************************
    // ** Inner classes
    // ***************************************************************************************************

    public static class ScheduledFileStats {
        private int  numFiles;
        private long numBytes;
        private long nextScheduledTime;

        public int getNumFiles() {
            return numFiles;
        }

        public long getNumBytes() {
            return numBytes;
        }

        public long getNextScheduledTime() {
            return nextScheduledTime;
        }

        /**
         * A value of 0 or less means unset, so the first time always wins and after that the
         * earliest is kept.
         */
        public void updateNextScheduleTime(long next) {
            // only set nextScheduledTime the first time, or if it's lower than
            // current value...
            if (nextScheduledTime <= 0 || next < nextScheduledTime) {
                nextScheduledTime = next;
            }
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append(ScheduledFileStats.class.getSimpleName());
            sb.append("[");
            sb.append("numFiles = ").append(numFiles);
            sb.append(", numBytes = ").append(numBytes);
            sb.append(", nextScheduledTime = ").append(new Date(nextScheduledTime));
            sb.append("]");
            return sb.toString();
        }
    }

    private static class EventFilter {

        /**
         * Window in ms within which a repeated created or modified event for the same file is
         * filtered.
         */
        private static final long OLD   = 10000;
        private final Map<File, Long> files = new HashMap<File, Long>();

        public synchronized boolean hasRecentEntry(File file) {
            Long ttl = files.get(file);
            // Example: an entry made at t makes an event at t+8000 recent, but not one at t+12000.
            if (ttl != null) { return ((System.currentTimeMillis() - ttl) <= OLD); }

            return false;
        }

        public synchronized void addEntry(File file) {
            files.put(file, System.currentTimeMillis());
        }

        public synchronized void removeOldEntries() {
            long minLife = System.currentTimeMillis() - OLD;
            if (files.isEmpty()) { return; }

            for(Iterator<Long> it = files.values().iterator(); it.hasNext();) {
                Long ttl = it.next();
                if (ttl < minLife) {
                    if (log.isLoggable(Level.FINER)) {
                        log.finer("SFQ: Removing old entry");
                    }
                    it.remove();
                }
            }
        }

        public synchronized void clear() {
            files.clear();
        }
    }

    // ***************************************************************************************************

    private String msg(String msg) {
        // Includes toString, which calls getStats, so every message takes the actions lock and
        // reads file lengths.
        return "SFQ: " + msg + "; " + this;
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append(ScheduledFileQueue.class.getSimpleName());
        b.append("[");
        b.append("rollup = ").append(rollup);
        b.append(", scheduledDelay = ").append(scheduledDelay);
        b.append(", nextScheduledTime = ").append(new Date(nextScheduledTime));
        b.append(", watchPaths = ").append(watchPaths);
        b.append(", topLevelFiles = ").append(topLevelFiles);
        b.append(", delayCheck = ").append(delayCheck);
        b.append(", flushing = ").append(flushing);
        b.append(", stats = ").append(getStats());
        b.append(", #actions = ").append(actions.size());
        b.append(", fileChangePublisher = ").append(fileChangePublisher);
        if (manualFileChangePublisher != null) {
            b.append(", manualFileChangePublisher = ").append(manualFileChangePublisher);
        }
        if (log.isLoggable(Level.FINER)) {
            b.append(", checkWorker = ").append(checkWorker);
            b.append(", queueChangeWorker = ").append(queueChangeWorker);
        }
        b.append("]");

        return b.toString();
    }
}
