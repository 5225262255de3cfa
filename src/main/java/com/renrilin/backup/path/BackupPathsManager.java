package com.renrilin.backup.path;

import com.ixlatra.jna.SolarisUtils;
import com.ixlatra.jna.fen.OpenSolarisFileWatcherDriver;
import com.ixlatra.jna.inotify.JNAInotifyFileWatcherDriver;
import com.renrilin.backup.BackupConfig;
import com.renrilin.backup.BackupManager;
import com.renrilin.backup.BackupPathsConfig;
import com.renrilin.backup.BackupTarget;
import com.renrilin.backup.WakeupCode;
import com.renrilin.backup.event.OutOfMemoryEvent;
import com.renrilin.backup.event.backup.BackupStatsChangedEvent;
import com.renrilin.backup.event.scan.ScanStartedEvent;
import com.renrilin.backup.event.scan.ScanStatsChangedEvent;
import com.renrilin.backup.event.scan.ScanStoppedEvent;
import com.renrilin.backup.manifest.BackupFile;
import com.renrilin.backup.manifest.FileManifest;
import com.renrilin.backup.manifest.Manifest;
import com.renrilin.backup.manifest.SecureFileVersion;
import com.renrilin.backup.queue.ABackupWork;
import com.renrilin.backup.save.BackupStats;
import com.renrilin.backup.save.FileTodoIndex;
import com.renrilin.backup.save.FileTodoSet;
import com.renrilin.bplusj.BplusTreeCleared;
import com.renrilin.crypto.Blowfish128;
import com.renrilin.crypto.CryptoException;
import com.renrilin.event.IListener;
import com.renrilin.event.Listener;
import com.renrilin.exception.DebugException;
import com.renrilin.io.ControlException;
import com.renrilin.io.DataFileIOException;
import com.renrilin.io.FileUtility;
import com.renrilin.io.IOIterator;
import com.renrilin.io.filewatcher.IBackupPathsListener;
import com.renrilin.io.filewatcher.IFileWatcherDriver;
import com.renrilin.io.filewatcher.IScheduledFileQueueListener;
import com.renrilin.io.filewatcher.ScheduledFileAction;
import com.renrilin.io.filewatcher.ScheduledFileQueue;
import com.renrilin.io.path.FileId;
import com.renrilin.io.path.Path;
import com.renrilin.io.path.PathSelectionRules;
import com.renrilin.io.path.PathSet;
import com.renrilin.lang.ThreadUtils;
import com.renrilin.os.RootPaths;
import com.renrilin.os.Volume;
import com.renrilin.os.VolumeWatcher;
import com.renrilin.os.file.FileStat;
import com.renrilin.os.mac.spotlight.Spotlight;
import com.renrilin.os.mac.spotlight.SpotlightFileWatcherDriver;
import com.renrilin.os.metadata.ResourceFile;
import com.renrilin.os.win.io.Win32FileWatcherDriver;
import com.renrilin.utils.AWorker;
import com.renrilin.utils.IPatternList;
import com.renrilin.utils.Os;
import com.renrilin.utils.Stopwatch;
import com.renrilin.utils.SystemProperties;
import com.renrilin.utils.Throttler;
import com.renrilin.utils.Time;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class BackupPathsManager implements IScheduledFileQueueListener, VolumeWatcher.IVolumeHandler {

    private static final Logger log = Logger.getLogger(BackupPathsManager.class.getName());

    /**
     * Used both as the minimum spacing of permission checks and as start's wait for a prior scan.
     */
    private static final long OK_INTERVAL = 10000L; // 10 seconds

    /**
     * Used both as the error-rescan pause and as the worker's pause between passes.
     */
    private static final long ERROR_RESCAN_DELAY = 60000L; // 1 minute

    private final long created;

    private boolean indicatedWatcherUnavailable;
    private final BackupManager backupManager;
    private final RootPaths roots;
    private PathSelectionRules rules;
    private IPatternList manualFileWatchPatterns;
    /**
     * Iteration needs a lock on the set itself, as volumeAdded does.
     */
    private final Set<Path> missingPaths = Collections.synchronizedSet(new LinkedHashSet<Path>());

    // -- Scanning.
    private final ScanWorker scanWorker;

    // -- Threading flags.
    private boolean scannerRunning; // Set to true while the scanner is running.
    private boolean scanInProgress; // Set to true during scanning.
    private boolean fileCheckInProgress; // Set to true during file system check.
    private boolean fileQueueRunning; // Set to true when the file queue is running.

    // -- Persistent statistics and error handling.
    private final ScanStats stats;
    private final ScheduledFileQueue scheduledFileQueue;

    // -- File system watchers
    private IFileWatcherDriver driver;

    // -- Global file todos
    private final FileTodoSet fileTodoSet;
    private final FileTodoSetMonitor ftsMonitor = new FileTodoSetMonitor();

    // -- Target support
    private BackupTarget[] targets = new BackupTarget[0];
    private final BackupTargetsMonitor targetsMonitor = new BackupTargetsMonitor();

    // --Configuration
    private boolean setUp;
    private final Throttler.ThrottlerInstance throttlerInstance;
    private final IListener listener = new Listener(this);
    private boolean scanNow;
    private long lastOkCheck;

    // -- Mac Spotlight
    private final Spotlight spotlight;

    // -- JNA PathsListener
    private IBackupPathsListener pathsListener;
    
    private boolean errorRescan;
    /**
     * Guards the errorRescan flag and is the object waited on during the error pause.
     */
    private final Object[] errorMonitor = new Object[0];

    public BackupPathsManager(BackupManager backupManager) {
        this.created = System.currentTimeMillis();
        this.backupManager = backupManager;
        // Null off Macs. isSelected relies on that to skip the Spotlight check.
        this.spotlight = SystemProperties.isOs(Os.Macintosh) ? Spotlight.getInstance() : null;

        // -- Root paths.
        this.roots = backupManager.getRoots();

        // -- Track throttler 
        this.throttlerInstance = backupManager.getThrottler().getInstance();

        // -- Store the scan stats in the cache path.
        this.stats = ScanStats.getInstance(getScanStatsPath());
        // Both paths read the config through backupManager, so it must be assigned first.
        this.fileTodoSet = new FileTodoSet(getFileTodoSetPath());
        this.scanWorker = new ScanWorker();
        this.scheduledFileQueue = new ScheduledFileQueue(this);

        // -- Update schedule file queue with the interval to check for manual file changes.
        long manualCheckInterval = getConfig().manualFileChangeCheckInterval.getValue();
        scheduledFileQueue.setManualFileChangeCheckInterval(manualCheckInterval);

        // -- Must be called after scheduledFileQueue is created.
        updateChangedFileDelay();
    }

    // ////////////////////////////////////////////////////////////////////////////////////
    //
    // Setup/teardown
    //
    // ////////////////////////////////////////////////////////////////////////////////////

    private String getScanStatsPath() {
        String cache = getConfig().cachePath.getValue();
        String statsPath = cache + "/" + "cpss";
        String legacyPath = cache + "/" + "~ss";

        File legacyFile = new File(legacyPath);
        // The legacy stats file is moved only when no new file exists, so an existing new file
        // always wins.
        if (legacyFile.exists()) {
            File newFile = new File(statsPath);
            if (!newFile.exists()) {
                log.info("Renaming scan stats from " + legacyFile + " to " + newFile);
                legacyFile.renameTo(newFile);
            }
        }
        return statsPath;
    }

    private String getFileTodoSetPath() {
        String cache = getConfig().cachePath.getValue();
        String ftsPath = cache + "/" + "cpgft";
        String legacyPath = cache + "/" + "~gft";

        // -- Rename legacy file todo set files if present.
        if (new File(legacyPath).exists()) {
            FileTodoSet.renameFiles(legacyPath, ftsPath);
        }
        return ftsPath;
    }

    public synchronized void setUp() {
        setUp = true;

        // -- Update paths and rules.
        rules = getConfig().backupPaths.getPathSelectionRules();
        manualFileWatchPatterns = getConfig().backupPaths.manualFileWatchPatterns.getValue();

        BackupConfig config = getConfig();
        // Each listener added here is removed in tearDown. Keep the two lists matching.
        config.backupPaths.pathSet.addListener(listener, BackupPathsConfig.Events.PathSetModifiedEvent.class);
        config.backupPaths.userExcludes.addListener(listener, BackupPathsConfig.Events.UserExcludesModifiedEvent.class);
        config.backupPaths.systemExcludes.addListener(listener, BackupPathsConfig.Events.SystemExcludesModifiedEvent.class);
        config.backupPaths.manualFileWatchPatterns.addListener(listener, BackupPathsConfig.Events.ManualFileWatchPatternsModifiedEvent.class);
        config.scanInterval.addListener(listener, BackupConfig.Events.ScanModifiedEvent.class);
        config.scanTime.addListener(listener, BackupConfig.Events.ScanModifiedEvent.class);
        config.watcherNoActivityInterval.addListener(listener, BackupConfig.Events.WatcherNoActivityIntervalModifiedEvent.class);
        config.watchFiles.addListener(listener, BackupConfig.Events.WatchFilesModifiedEvent.class);

        // -- Only create the watcher driver if we have source permissions.
        if (backupManager.isSourceBackupAllowed()) {
            createFileWatcherDriver();
        }

        openFiles();
    }

    public synchronized void tearDown() {
        stop();
        closeFiles();
        clearTargets();

        BackupConfig config = getConfig();
        config.backupPaths.pathSet.removeListener(listener);
        config.backupPaths.userExcludes.removeListener(listener);
        config.backupPaths.systemExcludes.removeListener(listener);
        config.backupPaths.manualFileWatchPatterns.removeListener(listener);
        config.scanInterval.removeListener(listener);
        config.scanTime.removeListener(listener);
        config.watcherNoActivityInterval.removeListener(listener);
        config.watchFiles.removeListener(listener);

        setUp = false;
    }

    private void openFiles() {
        try {
            // -- Global file todo set.
            synchronized (ftsMonitor) {
                try {
                    fileTodoSet.open();
                }
                catch (BplusTreeCleared e) {
                    DebugException d = new DebugException(msg("The global file todo set was cleared...rescan!" + e), e);
                    log.log(Level.WARNING, d.getMessage(), d);
                    // The cleared set is reopened once after requesting a rescan. A second failure
                    // falls to the outer catch and is only logged.
                    errorRescan();
                    fileTodoSet.open();
                }
            }
        }
        catch (Throwable e) {
            DebugException d = new DebugException(msg("Exception opening files " + e), e);
            log.log(Level.WARNING, d.getMessage(), d);
        }
    }

    private void closeFiles() {
        synchronized (ftsMonitor) {
            fileTodoSet.close();
        }
    }
  
    public void errorRescan() {
    	synchronized (errorMonitor) {
			// Only one RescanWork is queued until the scan thread has waited out the error delay
			// and cleared the flag.
			if (!errorRescan) {
				errorRescan = true;
		    	backupManager.enqueueBackupWork(new RescanWork());
			} else {
				log.finer(msg("Error rescan already issued"));
			}
		}
    }

    private BackupConfig getConfig() {
        return backupManager.getConfig();
    }

    public ScanStats getScanStats() {
        return stats;
    }

    public ScheduledFileQueue.ScheduledFileStats getScheduledFileQueueStats() {
        return scheduledFileQueue.getStats();
    }

    // ////////////////////////////////////////////////////////////////////////////////////
    //
    // Scanner
    //
    // ////////////////////////////////////////////////////////////////////////////////////

    public synchronized void start() {
        if (setUp) {
            if (!scannerRunning) {
            	if (isOkToRun()) {
	                // Waits up to OK_INTERVAL for a previous scan to end. wait() inside
	                // waitUntilStopped releases this monitor, letting scanStopped's notifyAll
	                // reach it.
	                waitUntilStopped(OK_INTERVAL);
	                log.fine(msg("Starting BackupPathsManager scanner."));
	                scannerRunning = true;
	                scanWorker.start();
            	}
            } else {
                if (log.isLoggable(Level.FINER)) {
                    log.finer(msg("BackupPathsManager scanner is already running."));
                }
            }
        } else {
            log.info(msg("BackupPathsManager is not setup when trying to start."));
        }
    }

    private boolean isOkToRun() {
    	// always check if we have source backup permission.
    	boolean allowed = backupManager.isSourceBackupAllowed();
    	if (!allowed) {
    		log.fine(msg("BackupPathsManager does not have permission to run."));
            return false;
    	}
    	if (scanNow) {
    		return true;
    	}
        // now check if we are scheduled to be running.
        boolean scheduled = backupManager.isBackupEnabled();
        if (!scheduled) {
            log.info(msg("BackupPathsManager is not currently scheduled to run."));
            return false;
        }
        return true;
    }
    
    public synchronized void stop() {
        stopScheduledFileQueue();
        stopScanner();
    }

    private synchronized void waitUntilStopped(long timeToWait) {
        if (scanInProgress) {
            log.fine(msg("Waiting for current scan to completely stop before restarting."));
            long start = System.currentTimeMillis();
            // Polls every 500 ms. An interrupt is cleared and the loop keeps waiting until the
            // limit.
            while (scanInProgress) {
                try {
                    wait(500L);
                }
                catch (InterruptedException e) {
                    Thread.interrupted();
                }
                long duration = System.currentTimeMillis() - start;
                // After the limit, returns with the scan possibly still in progress.
                if (duration > timeToWait) {
                    log.warning("Waited long enough for scan to stop - timeToWait=" + timeToWait + ", duration="
                        + duration);
                    return;
                }
            }
            if (log.isLoggable(Level.FINER)) {
                log.finer("Done waiting for scan to stop - time(ms)=" + (System.currentTimeMillis() - start));
            }
        }
    }

    private synchronized void stopScanner() {
        if (scannerRunning) {
            log.fine(msg("Stopping BackupPathsManager scanner."));
            scannerRunning = false;
            // setting running false should tell scanner work thread to stop.
            scanWorker.stop();
            // Wakes the scan thread if it is parked in waitIfErrorRescan, so waitUntilStopped does
            // not wait out the whole minute.
            wakeupErrorRescan();
            waitUntilStopped(2000L);
        }
    }

    // ////////////////////////////////////////////////////////////////////////////////////
    //
    // Scheduled file queue
    //
    // ////////////////////////////////////////////////////////////////////////////////////

    private void updateChangedFileDelay() {
        scheduledFileQueue.setScheduledDelay(getConfig().watcherNoActivityInterval.getValue());
    }

    private void startScheduledFileQueue() {
        boolean updateWatchFiles = false;
        synchronized (this) {
            // Both the flag and the queue's own schedule must report running. Otherwise the queue
            // is started again.
            if (fileQueueRunning && scheduledFileQueue.isScheduleRunning()) {
                if (log.isLoggable(Level.FINEST)) {
                    log.finest(msg("Scheduled file queue is already running."));
                }
            }
            else if (backupManager.isSourceBackupAllowed()) {
                // Returns false only on Macs when Spotlight is unavailable within 180000 ms of
                // construction. fileQueueRunning stays false, so the worker retries on its next
                // pass.
                if (!createFileWatcherDriver()){
                    return;
                }
                log.fine(msg("Starting Scheduled file queue."));
                fileQueueRunning = true;
                scheduledFileQueue.startSchedule();
                scheduledFileQueue.setPathSelectionRules(rules);
                updateWatchFiles = true;
            }
            else {
                if (log.isLoggable(Level.FINER)) {
                    log.finer(msg("Scheduled file queue does not have permission to run."));
                }
            }
        }
        if (updateWatchFiles) {
            updateWatchFiles();
        }
    }
    
    /**
     * 
     * @return true if everything is good or handled; false if should try again later
     */
    private boolean createFileWatcherDriver(){
        log.info("BPM:: Creating scheduled file queue watcher driver.");
        // The driver is created once and reused by later starts. pathsListener is reset only when
        // a new driver is built.
        if (driver == null) {
            pathsListener = null;
            try {
                Os os = SystemProperties.getOs();
                if (os.equals(Os.Windows)) {
                    driver = new Win32FileWatcherDriver();
                }
                else if (os.equals(Os.Macintosh)) {
                	boolean avail = Spotlight.getInstance().isSpotlightAvailable();
                	if (avail) {
                        driver = new SpotlightFileWatcherDriver();
                        long checkInterval = getConfig().fileChangeCheckInterval.getValue();
                        ((SpotlightFileWatcherDriver) driver).setCheckInterval(checkInterval);
                	} else {
                	    long waiting = System.currentTimeMillis() - created;
                	    if ( waiting < 180000L) {
                	    	log.fine("Spotlight is not available but we haven't waited 3 minutes.  Giving it more time.");
                	    	return false;
                	    }
                	}
                }
                else if (os.equals(Os.Linux)) {
                    // Create watcher driver and impl

                    JNAInotifyFileWatcherDriver driver = new JNAInotifyFileWatcherDriver();
                    this.driver = driver;
                    this.pathsListener = driver;
                } else if (os.equals(Os.Solaris)) {
                	os = SolarisUtils.getOS(os);
                    if (os.equals(Os.OpenSolaris)) {
                        OpenSolarisFileWatcherDriver driver = new OpenSolarisFileWatcherDriver();
                        this.driver = driver;
                        this.pathsListener = driver;
                    }
                }
            }
            catch (Exception e) {
                String msg = msg("Exception initializing WatcherDriver - e=" + e);
                log.log(Level.WARNING, msg, new DebugException(msg, e));
            }
        }

        // -- Always set the driver and update the info so we can detect modifications.
        boolean delayCheck = SystemProperties.isOs(Os.Macintosh);
        scheduledFileQueue.setFileWatcherDriver(driver, delayCheck);
        
        // if the driver is null then send out a watcher unavailable event
        if (driver == null && !indicatedWatcherUnavailable){
        	indicatedWatcherUnavailable = true;
        	backupManager.watcherUnavailable();
        }
        return true;
    }

    private synchronized void stopScheduledFileQueue() {
        if (fileQueueRunning) {
            log.fine(msg("Stopping Scheduled file queue."));
            fileQueueRunning = false;
            scheduledFileQueue.stop();
        }
    }

    public boolean isRunning() {
        return scannerRunning || fileQueueRunning;
    }

    public boolean isScannerRunning() {
        return scannerRunning;
    }

    public boolean isScanInProgress() {
        return scanInProgress;
    }
    
    public boolean isUpdateInProgress() {
    	return scanInProgress || fileCheckInProgress;
    }

    public boolean isWatcherRunning() {
        return fileQueueRunning;
    }

    public final void backupPathsChanged() {

        // -- Update paths and rules.
        this.rules = getConfig().backupPaths.getPathSelectionRules();
        this.manualFileWatchPatterns = getConfig().backupPaths.manualFileWatchPatterns.getValue();

        // rescan as soon as possible if backup paths changes.
        rescan(false, true);
    }

    public void rescan() {
        rescan(false, false);
    }

    // ////////////////////////////////////////////////////////////////////////////////////
    //
    // Scanner
    //
    // ////////////////////////////////////////////////////////////////////////////////////

    public synchronized void rescan(boolean checkForDeletes, boolean scanNow) {
        log.fine(msg("rescan() - checkForDeletes=" + checkForDeletes + ", scanNow=" + scanNow));
        // Stops both scanner and file queue, then pauses 100 ms before changing state.
        stop();
        ThreadUtils.delay(100L);
        // Lets isOkToRun succeed while backup is not scheduled, until a scan completes.
        this.scanNow = scanNow;
        // Last-scan stats are cleared and saved even when isOkToRun then refuses to start.
        stats.clearLastScan();
        stats.save();
        if (isOkToRun()) {
            resetScanStats();
            if (checkForDeletes) {
                stats.setCheckForDeletes(true);
                stats.save();
            }
            start();
        }
    }

    /**
     * Clear out stats, but don't reset lastCompletedScanDate or checkForDeletes.
     */
    public void resetScanStats() {
        stats.clearAndSave();
    }

    private void sendStatsChanged() {
        backupManager.sendEvent(new ScanStatsChangedEvent(stats));
    }

    /**
     * Add a file retry to the scheduled file queue.
     * 
     * @param sourceFile The source file.
     */
    public void addRetry(File sourceFile, boolean hostedDestination) {
    	long fileRetryDelay = backupManager.getFileRetryDelay(hostedDestination);
        // Retries are queued for the actual file rather than its resource file wrapper.
        if (sourceFile instanceof ResourceFile) {
            sourceFile = ((ResourceFile) sourceFile).getActualFile();
        }
        scheduledFileQueue.addRetry(sourceFile, fileRetryDelay);
    }

    public void flushScheduledFiles(long waitTime) {
        // -- Force handle scheduled file actions.
        scheduledFileQueue.flushScheduledFiles();

        // -- Optionally wait for the work to finish.
        if (waitTime > 0) {
            long start = System.currentTimeMillis();
            // Polls every 100 ms until the flush ends or waitTime passes. A waitTime of zero or
            // less only requests the flush.
            while (scheduledFileQueue.isFlushing() && (System.currentTimeMillis() - start) < waitTime) {
                ThreadUtils.delay(100);
            }
        }
    }

    /** This runs any time that fileQueueRunning state changes or when watchFiles on/off state changes. */
    private void updateWatchFiles() {

        if (fileQueueRunning) {

            // -- See if we should be watching files.
            boolean shouldWatch = getConfig().watchFiles.getValue();

            if (shouldWatch) {
                // -- Update paths (which should watch) and rules.
                scheduledFileQueue.setIgnoreList(rules.getAllExcludes());
                Collection<Path> pathsToWatch = getPathsToWatch();
                for (Path backupPath : pathsToWatch) {
                    try {
                        if (backupPath.isWatch()) {
                            File file = new File(backupPath.getSafePath());
                            scheduledFileQueue.startWatching(file);
                        }
                    }
                    catch (Exception e) {
                        String msg = msg("Exception watching backup path...skipping - bp=" + backupPath + ", " + e);
                        log.log(Level.WARNING, msg, new DebugException(msg, e));
                    }
                }
                log.fine(msg("Watching started. " + scheduledFileQueue));
            }
            else {
                // Pending actions get up to 2000 ms to be handled before watching stops.
                flushScheduledFiles(2000);
                scheduledFileQueue.stopWatchingAll();
                log.fine(msg("Watching stopped. " + scheduledFileQueue));
            }
        }
        else {
            log.fine(msg("Updating watch files state but scheduled file queue is not running."));
        }
    }

    private Collection<Path> getPathsToWatch() {
        Collection<Path> topLevelPaths = rules.getTopLevelPaths();
        // Non-Windows systems watch the top-level selected paths. On Windows the fixed drive roots
        // are watched instead, keeping only roots that contain a selected path. With C:\Users\a
        // and D:\data selected and fixed roots C:\, D:\ and E:\, C:\ and D:\ are watched.
        if (!SystemProperties.isOs(Os.Windows)) {
            return topLevelPaths;
        }

        // -- Windows handling of full drives.

        // -- Get the fixed roots
        Collection<Volume> rootFiles = RootPaths.getFixedRootFiles();
        PathSet p = new PathSet();
        for (Volume file : rootFiles) {
            p.addPath(file.getRootDir());
        }
        Collection<Path> pathsToWatch = p.getTopLevelPaths();

        // Remove any roots that do not contain a selected path
        for (Iterator iterator = pathsToWatch.iterator(); iterator.hasNext();) {
            Path path = (Path) iterator.next();
            boolean hasSelected = hasSelectedFiles(path, topLevelPaths);
            if (!hasSelected) {
                iterator.remove();
            }
        }

        return pathsToWatch;
    }

    private boolean hasSelectedFiles(Path drive, Collection<Path> topLevel) {
        for (Iterator iterator = topLevel.iterator(); iterator.hasNext();) {
            Path top = (Path) iterator.next();
            if (drive.contains(top)) {
                return true;
            }
        }
        return false;
    }

    public void handleScheduledFileActions(Collection<ScheduledFileAction> files) {
        log.fine("BPM: START Handling scheduled files - #files=" + files.size());
        fileCheckStarted();

        try {
            for (ScheduledFileAction action : files) {
                File file = action.getFile();
                FileId parentFileId = FileId.getParentFileId(file);
                FileStat fileStat = FileStat.getFileStat(file);
                // Every action gets its own non-scan context and is never treated as top level.
                checkFiles(new Context(false), fileStat, parentFileId, false);
            }
        }
        catch (DataFileIOException e) {
            DebugException d = new DebugException(msg("DataFileIOException handling schedule file actions! " + e), e);
            log.log(Level.WARNING, d.getMessage(), d);
        }
        catch (BplusTreeCleared e) {
            DebugException d = new DebugException(msg("BplusTreeCleared handling schedule file actions...rescan!" + e), e);
            log.log(Level.WARNING, d.getMessage(), d);
            errorRescan();
        }
        catch (StoppedException e) {
            log.fine(msg("Watcher is not running...stopped file system check."));
        }

        // Runs after the three handled exceptions too, so the targets are always told the check
        // ended in those cases.
        fileCheckDone();
        log.fine("BPM: DONE Handling scheduled files - #files=" + files.size());
    }

    public void handleQueueChange(ScheduledFileQueue.ScheduledFileStats scheduledFileStats) {
        log.finer("BPM: START Handling queue change notification. scheduledFileStats=" + scheduledFileStats);

        // loop the targets
        BackupTarget[] targets = getTargets();
        for (BackupTarget target : targets) {
            // update target stats
            BackupStats backupStats = target.getStats();
            backupStats.updateScheduleFileStats(scheduledFileStats);
            backupManager.sendEvent(new BackupStatsChangedEvent(target));
        }
        log.finer("BPM: DONE Handling queue change notification.");
    }

    private void runFullScan() {
        log.info(msg("Running full scan."));
        Stopwatch sw = new Stopwatch();
        boolean stopped = false;
        try {
            // -- Check whether or not we should run, and throw StoppedException if not.
            waitIfErrorRescan();
            checkStopped(true);

            // -- Reset stats.
            resetScanStats();
            stats.startScanning();
            backupManager.sendEvent(new ScanStartedEvent());
            scanStarted();

            Context ctx = new Context(true);
            Collection<Path> paths = getPathsToScan();

            // -- Clear all of the global and targets file todos for a fresh scan.
            clearGlobalFileTodos();
            clearTargetFileTodos();

            checkStopped(true);
            scanBackupPaths(ctx, paths);

            // -- Check for deleted files if requested.
            if (stats.isCheckForDeletes()) {
                // Commits the entries added by this scan before the deleted-file check looks files
                // up in the global set.
                commitGlobalTodos();
                checkAllForDeleted();
            }
        }
        catch (StoppedException e) {
            stopped = true;
            log.fine(msg("Scanner is not running...stopped file system check."));
        }
        catch (BplusTreeCleared e) {
            DebugException d = new DebugException(msg("BplusTreeCleared while scanning...rescan! " + e), e);
            log.log(Level.WARNING, d.getMessage(), d);
            errorRescan();
        }
        catch (Throwable e) {
            DebugException d = new DebugException(
                msg("Unexpected Exception while scanning.  Setting last completed date! " + e), e
            );
            log.log(Level.WARNING, d.getMessage(), d);
        }
        finally {
            long scanDuration = sw.stop();
            // set and clear stats for scan and update lastCompletedScanDate when not stopped
            if (!stopped) {
                // scanNow is cleared only here. Until a scan completes, isOkToRun keeps returning
                // true even when backup is not scheduled.
                scanNow = false;
                stats.setLastCompletedScanDate(System.currentTimeMillis());
                // checkForDeletes stays set while any path was missing, so the next scan repeats
                // the deleted-file check.
                if (missingPaths.isEmpty()) {
                    // only reset checkForDeletes if there are no missing paths,
                    // some paths were not scanned and some missing files will
                    // not be detected.
                    stats.setCheckForDeletes(false);
                }
                stats.setScanDurationInMs(scanDuration);
            }
            stats.stopScanning();
            stats.save();
            scanStopped(!stopped);
            log.info(msg("Done scanning files. time(ms)=" + scanDuration + ", stopped=" + stopped));
        }

        SystemProperties.gc("End of scan", Level.INFO);
    }
    
    private void waitIfErrorRescan() {
    	synchronized (errorMonitor) {
			if(errorRescan) {
		    	try {
		    		log.warning(msg("Error rescan! Delaying 1 minute."));
					// stopScanner calls wakeupErrorRescan, which cuts this wait short. The flag is
					// still cleared in finally.
					errorMonitor.wait(ERROR_RESCAN_DELAY );
				}
		    	catch (InterruptedException e) {
					Thread.interrupted();
				}
		    	finally {
		    		errorRescan = false;
		    	}
			}
		}
    }
    
    private void wakeupErrorRescan() {
    	synchronized (errorMonitor) {
    		errorMonitor.notifyAll();
		}
    }
    
    private Collection<Path> getPathsToScan() {
        // Rebuilt on every scan. volumeRemoved adds to it while a scan is running.
        missingPaths.clear();

        // -- Get the original backup paths
        Collection<Path> paths = rules.getAllSelectedPaths();
        for (Path path : paths) {

            String safePath = path.getSafePath();
            FileStat stat = FileStat.getFileStat(safePath);
            ScanPath scanPath = stats.getScanPath(safePath);
            if (scanPath == null) {
                scanPath = new ScanPath(safePath, path.isDirectory(), stat.isSymlink());
                stats.addScanPath(scanPath);
            }
            if (!stat.exists()) {
                // we no longer skip scanning, we can handle the missing path and delete all the files if the backup path no longer exists
                scanPath.setMissing(true);
                log.warning("BPM:: Given backup path does not exist - path=" + path);
                missingPaths.add(path);
            }
        }

        return paths;
    }

    /**
     * Loop through all the backup paths and check the files of each path that is not missing.
     * 
     * @throws StoppedException
     * @throws IOException
     * @throws DataFileIOException
     */
    private void scanBackupPaths(Context ctx, Collection<Path> paths) throws StoppedException, DataFileIOException,
        IOException {
        for (Path p : paths) {
            String safePath = p.getSafePath();
            stats.setCurScanPath(safePath);
            ScanPath scanPath = stats.getScanPath(safePath);
            if (scanPath == null) {
                log.warning("BPM:: Missing scan path stats for safePath=" + safePath);
                continue;
            }
            if (!scanPath.isMissing()) {
                
                File file = new File(safePath);

                // -- Follow /Volumes/ symlinks on Macs.
                if (isMac() && safePath.startsWith("/Volumes/")) {
                    // Set on the shared context, so it stays set for the rest of this scan.
                    ctx.followVolumes = true;
                }
                FileId parentFileId = FileId.getParentFileId(file);
                FileStat fileStat = FileStat.getFileStat(file);
                checkFiles(ctx, fileStat, parentFileId, true);
            }

            // Updated after every path, including missing ones and those skipped for lack of
            // stats.
            stats.setLastScanDate(System.currentTimeMillis());
            stats.save();
        }
    }

    /**
     * Check a file and, if it is a directory, its children. Selected files that exist are added to the global file todo set
     * and to every target; outside of a scan, missing files are registered as deleted trees. {@link StoppedException}
     * is rethrown since it is used to signal a stop to the processing.
     * 
     * @param fileStat
     * @throws BplusTreeCleared
     * @pre fileStat != null
     */
    private void checkFiles(Context ctx, FileStat fileStat, FileId parentFileId, boolean topLevel)
        throws StoppedException, DataFileIOException, BplusTreeCleared {
        // Watcher-driven checks (ctx.scan false) end when the file queue stops. Full-scan checks
        // end when the scanner stops.
        checkStopped(ctx.scan);

        // -- Throttle if required.
        throttlerInstance.throttle();

        // -- If special file, do nothing
        if (fileStat.isSpecialFile()) {
            return;
        }
        // -- Is file selected?
        if (!isSelected(fileStat)) {
            return;
        }

        // Don't descend into /Volumes/ directories on Macs unless the scanned path is under /Volumes/.
        if (isMac() && !ctx.followVolumes && fileStat.isDirectory() && fileStat.getSafePath().startsWith("/Volumes/")) {
            return;
        }

        try {
            FileId fileId = FileId.getFileId(fileStat.getSafePath());

            if (fileStat.exists()) {
                BackupFile backupFile = addFileToAll(ctx, fileStat, fileId, parentFileId, topLevel);
                boolean directory = backupFile.isDirectory();

                if (directory) {
                    addChildFiles(ctx, fileStat, fileId);
                }

                // Tell the JNA paths listener about backup files found during a scan.
                if (ctx.scan && pathsListener != null && getConfig().watchFiles.getValue()) {
                    if (directory) {
                        pathsListener.addBackupDirectory(backupFile.getSourceFile());
                    }
                    else {
                        pathsListener.addBackupFile(backupFile.getSourceFile());
                    }
                }

                // -- Add new file to manual scheduled file queue if it matches
                if (ctx.scan && this.manualFileWatchPatterns != null
                    && this.manualFileWatchPatterns.match(fileStat.getSafePath())) {
                    // start manual watching this file.
                    if (log.isLoggable(Level.FINER)) {
                        log.finer(msg("Start manual watch of file=" + fileStat));
                    }
                    scheduledFileQueue.startManualWatching(fileStat.getFile());
                }
            }
            else if (!ctx.scan) {
                addDeletedTreeToAll(fileId);
            }
        }
        catch (StoppedException e) {
            // stopped exception...just rethrow
            throw e;
        }
        catch (DataFileIOException e) {
            // very big problem to ignore, just rethrow and let someone else handle it
            throw e;
        }
        catch (BplusTreeCleared e) {
            // rethrow so the caller stops and rescans
            throw e;
        }
        catch (Throwable e) {
            // OutOfMemoryError is reported as an event rather than rethrown. Other per-file
            // failures are logged, and the walk continues with the next file.
            if (e instanceof OutOfMemoryError) {
                backupManager.sendEvent(new OutOfMemoryEvent(this, (OutOfMemoryError) e,
                    "OutOfMemoryError checking files...closing all target manifests!"));
            }
            else {
                // -- Warn about general exceptions but don't propagate...
                String msg = msg("Exception adding source file...skipping - fileStat=" + fileStat + ", " + e);
                log.log(Level.WARNING, msg, new DebugException(msg, e));
            }
        }
    }

    /** @return true if the file is included and not excluded. */
    private boolean isSelected(FileStat fileStat) {
        // Path selected?
        boolean selected = rules.isSelected(fileStat.getSafePath(), fileStat.isDirectory());

        if (selected) {
            // Spotlight is only non-null on Macs. Its exclude flag is checked for directories
            // only.
            if (spotlight != null && fileStat.isDirectory()) {
                boolean excludedFromBackup = spotlight.isExcludedFromBackup(fileStat.getSafePath());
                if (excludedFromBackup) {
                    log.fine("BPM:: File flagged as exclude from backup...skipping - " + fileStat);
                    return false;
                }
                else {
                    return true;
                }
            }
            else {
                return true;
            }
        }

        // We should include if this is a symlink to a selected directory.
        if (fileStat.isSymlink() && rules.isSelected(fileStat.getSafePath(), true)) {
            log.info("BPM:: Including selected symlink directory " + fileStat);
            return true;
        }

        // Not selected
        stats.incrementNumIgnored();
        if (finer()) {
            log.finer("BPM:: Ignoring fileStat=" + fileStat);
        }

        return false;
    }

    public synchronized void checkPermissions() {
    	boolean allowed = backupManager.isSourceBackupAllowed();
    	log.fine("BackupPathsManager.checkPermissions(): allowed=" + allowed);
        if (allowed) {
            start();
        }
        else {
            stop();
        }
    }
    
    /**
     * @throws StoppedException if this should stop.
     */
    private void checkStopped(boolean scan) throws StoppedException {
        boolean ok;
        // check in ok first because it will return fast if the OK_INTERVAL has not been reached
        long now = System.currentTimeMillis();
        // isOkToRun is consulted at most once per OK_INTERVAL, so a scan checking thousands of
        // files stays cheap. Because lastOkCheck starts at zero, the first call always checks. The
        // timestamp is shared by scan and watcher checks.
        if (now - lastOkCheck > OK_INTERVAL) {
            lastOkCheck = now;
            // check in periodically (no more often than OK_INTERVAL) that we are still ok to run, if not, 
            // we might need to throw a stopped exception
            ok = isOkToRun();
            if (!ok) {
                // no longer scheduled to run, we can stop.
                log.info("Backup is no longer enabled! Stopping...");
                throw new StoppedException();
            }
        }

        // make sure we are running before doing anything else.
        if (scan) {
            // Both flags are required: stopScanner clears scannerRunning, and the worker's own
            // state may end independently.
            if (!isScannerRunning() || !scanWorker.isRunning()) {
                throw new StoppedException();
            }
        }
        else {
            if (!isWatcherRunning()) {
                throw new StoppedException();
            }
        }
    }
    
    // ////////////////////////////////////////////////////////////////////////////////////
    //
    // VolumeWatcher
    //
    // ////////////////////////////////////////////////////////////////////////////////////
    
    public void initialVolumes(Collection<Volume> volumes) {
    	// do nothing, our stats will be setup with the current volumes.
	}

	public void changedVolumes(Collection<Volume> added,
			Collection<Volume> removed) {
		// track if we have any missing paths that may be added
		boolean missingAdded = false;
		for (Volume a : added) {
			if (volumeAdded(a)) {
				missingAdded = true;
			}
		}
		for (Volume r : removed) {
			volumeRemoved(r);
		}
		if (missingAdded) {  // have some missing paths, rescan and backup
			// When the interval is already due, the rescan for newly found volumes also checks for
			// deletions.
			boolean checkForDeleted = hasScanIntervalBeenReached();
			log.info("Missing paths have been added, rescanning - checkForDeleted=" + checkForDeleted);
			rescan(checkForDeleted, false);
		}
	}

	private boolean volumeAdded(Volume volume) {
		// if the added volume has a path that represents a missing path, then schedule a rescan
		boolean missingAdded = false;
		File root = volume.getRootDir();
		// The size check avoids taking the lock when nothing is missing. Iterating a synchronized
		// set still needs its own lock.
		if (missingPaths.size() > 0) {
			Path rootPath = new Path(FileUtility.getSafePath(root), true);
			synchronized (missingPaths) {
				for (Path path : missingPaths) {
					if (rootPath.contains(path)) {
						log.info("Root added for a missing path="+path);
						missingAdded = true;
					}
				}
			}
		}
		return missingAdded;
	}
	
	private void volumeRemoved(Volume volume) {
		// if the removed volume holds a backup path during a scan, mark the path as missing
		File root = volume.getRootDir();
		// Volume removals are ignored when no scan is running.
		if (isScanInProgress()) {
			Path rootPath = new Path(FileUtility.getSafePath(root), true);
			Collection<Path> paths = rules.getAllSelectedPaths();
			for (Path path : paths) {
				if (rootPath.contains(path)) {
					log.info("Root removed for a backup path="+path);
					missingPaths.add(path);
				}
			}
		}
	}
	
    // ////////////////////////////////////////////////////////////////////////////////////
    //
    // Scanner helpers
    //
    // ////////////////////////////////////////////////////////////////////////////////////

    /**
     * Loop through the file's children and check each of them.
     * 
     * @param fileStat
     * @throws StoppedException
     * @throws IOException
     */
    private void addChildFiles(Context ctx, FileStat fileStat, FileId fileId) throws StoppedException, IOException {
        File[] files = fileStat.getFile().listFiles();
        // listFiles returns null for non-directories or on I/O errors. Both cases skip the
        // children.
        if (files != null && files.length > 0) {
            if (finer()) {
                log.finer("BPM:: ..adding directory " + fileStat.getSafePath() + ", #files=" + files.length);
            }
            for (File child : files) {
                FileStat childFileStat = FileStat.getFileStat(child);
                checkFiles(ctx, childFileStat, fileId, false);
            }
        }
    }

    /** Clear the global file todo set. @throws StoppedException if stopped. */
    private void clearGlobalFileTodos() throws StoppedException {
        checkStopped(true);
        synchronized (ftsMonitor) {
            try {
                log.fine(msg("Clearing global file todo set."));
                fileTodoSet.clear();
            }
            catch (IOException e) {
                String msg = msg("Exception clearing global file todo set! " + e);
                log.log(Level.WARNING, msg, new DebugException(msg, e));
            }
        }
    }

    /** Clear the file todos of all targets. @throws StoppedException if stopped. */
    private void clearTargetFileTodos() throws StoppedException {
        checkStopped(true);
        BackupTarget[] targets = getTargets();
        for (BackupTarget target : targets) {
            target.clearFileTodos();
        }
    }

    /**
     * Check target fmf for files that have been deleted from the source.
     * 
     * @throws StoppedException if stopped.
     */
    private void checkAllForDeleted() throws StoppedException {
        log.fine(msg("Checking all backup targets for deleted files."));
        try {
            // -- For each target, see if any files in the FMF have been deleted from the source.
            BackupTarget[] targets = getTargets();
            for (BackupTarget target : targets) {
                checkForDeleted(target);
            }
        }
        catch (ControlException e) {
            // StoppedException is passed on. Any other ControlException ends the loop, so later
            // targets go unchecked this time, and is then dropped.
            if (e instanceof StoppedException) {
                throw (StoppedException) e;
            }
        }
    }

    /** check the manifest of the passed target */
    private void checkForDeleted(BackupTarget target) throws ControlException {
        // A null manifest skips this target and only logs.
        Manifest manifest = target.getManifestMgr().openManifest();
        if (manifest != null) {
            try {
                log.fine(msg("Start looking for deleted files in FMF. target=" + target));
                Stopwatch st = new Stopwatch();
                int numDeleted = 0;
                int numRemoved = 0;
                Blowfish128 cipher128 = backupManager.getCipher128();
                FileManifest fm = manifest.getFileManifest();
                IOIterator<FileId> iter = fm.fileIdIterator(); // iterate ids only
                while (iter.hasNext()) {
                    FileId fileId = iter.next();
                    // Checked per manifest id so a stop ends a long manifest walk. The finally
                    // below still closes the manifest.
                    checkStopped(true);
                    throttlerInstance.throttle();

                    // See if the global file todo set has this file.
                    boolean exists;
                    synchronized (ftsMonitor) {
                        FileTodoIndex index = fileTodoSet.getFileTodoIndex(fileId);
                        exists = (index != null);
                    }

                    if (!exists) {
                        SecureFileVersion entry = fm.getSecureBackupFileVersion(fileId);

                        // If this file is not marked as deleted...
                        if (entry != null && !entry.getVersion().isDeleted()) {
                            // The file is not on disk, but marked as present in the manifest.
                            BackupFile backupFile = entry.getBackupFile().toBackupFile(cipher128);
                            Path path = backupFile.getPath();

                            // If selected...
                            boolean selected = rules.isWithinPathSet(path);
                            if (selected) {
                                // Files are marked deleted or removed only when roots reports a
                                // root for the path.
                                boolean hasRoot = roots.hasRoot(path);
                                if (hasRoot) {
                                    // If excluded...
                                    boolean excluded = rules.isExcluded(path);
                                    if (excluded) {
                                        // If selected but excluded, then mark file as removed if it is excluded...
                                        target.getBackupQueue().addRemovedFileTodoIndex(backupFile);
                                        numRemoved++;
                                    }
                                    else {

                                        // if we are deleting a resource fork file, then the parent needs to
                                        // be in the fts with new contents.  If we are deleting a file with a 
                                        // rsrc fork that has not changed then the rsrc fork will still exist.                        
                                        if (backupFile.isResourceFile()) {
                                            FileId parentFileId = backupFile.getParentFileId();
                                            if (fileTodoSet.getFileTodoIndex(parentFileId) != null) {
                                                continue;
                                            }
                                        }

                                        // Otherwise file not in fts, exists, and selected
                                        if (target.getBackupQueue().addDeletedFileTodoIndex(backupFile, entry.getVersion())) {
                                            numDeleted++;
                                        }
                                    }
                                }
                            }
                            else {
                                // If the path is parent of a path set but does not exist, this is an old 
                                // bucket name that we should get rid of!
                                if (!backupFile.getFileId().equals(FileId.getFileId(path.getSafePath()))) {
                                    // potential legacy, lost file on disk, check if we have added 
                                    // the parent of a pathset
                                    boolean hasRoot = roots.hasRoot(path);
                                    if (hasRoot) {
                                        log.info("Removing old legacy parent of path set file! " + backupFile);
                                        if (target.getBackupQueue().addDeletedFileTodoIndex(backupFile, entry.getVersion())) {
                                            numDeleted++;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                log.fine(msg("Done looking for deleted files in FMF - numDeleted=" + numDeleted + ", numRemoved="
                    + numRemoved + ", time(ms)=" + st.stop() + ", target=" + target));
            }
            catch (ControlException e) {
                throw e;
            }
            catch (CryptoException e) {
                log.log(
                    Level.WARNING,
                    msg("CryptoException looking for deleted files in FMF - target=" + target + ", " + e),
                    e
                );
            }
            catch (IOException e) {
                log.log(Level.WARNING, msg("IOException looking for deleted files in FMF - target=" + target + ", " + e),
                    e);
            }
            finally {
                target.getManifestMgr().closeManifest(manifest);
            }
        }
        else {
            log.info(msg("Failed to open Manifest during check for deleted...skipping"));
        }
    }
  
    /**
     * Notify the targets that the scan started.
     * 
     * @throws IOException
     */
    private void scanStarted() throws IOException {
        // Set before the targets are told, so setScanStatsInTarget reports scanning for targets
        // added meanwhile.
        scanInProgress = true;

        // -- Inform the targets.
        BackupTarget[] targets = getTargets();
        for (BackupTarget target : targets) {
            target.getBackupQueue().scanStarted();
        }
        backupManager.wakeupSelector(WakeupCode.ScanStarted);
    }

    /**
     * Notify targets that the scan stopped.
     * 
     * @param completed
     */
    private void scanStopped(boolean completed) {
        try {
            // -- Commit any pending global fts changes.
            commitGlobalTodos();

            int numFiles = stats.getTotalFiles();
            long numBytes = stats.getTotalSize();

            // -- Inform the targets.
            BackupTarget[] targets = getTargets();
            for (BackupTarget target : targets) {
                target.getBackupQueue().scanDone(numFiles, numBytes);
            }

            backupManager.sendEvent(new ScanStoppedEvent(completed, stats));

            wakeupScanWorkerWaiters();
        }
        finally {
            // In finally, so the flag is cleared and the selector woken even if committing or
            // informing targets throws.
            scanInProgress = false;
            backupManager.wakeupSelector(WakeupCode.ScanStopped);
        }
        sendStatsChanged();
    }

    /**
     * wake up any one that is waiting on the scan worker.
     */
    private synchronized void wakeupScanWorkerWaiters() {
        // notifyAll must hold this object's monitor; it wakes threads in waitUntilStopped.
        notifyAll();
    }

    private void fileCheckStarted() {
    	fileCheckInProgress = true;
        BackupTarget[] targets = getTargets();
        for (BackupTarget target : targets) {
            target.getBackupQueue().fileCheckStarted();
            backupManager.sendEvent(new BackupStatsChangedEvent(target));
        }
    }

    private void fileCheckDone() {
    	try {
	        BackupTarget[] targets = getTargets();
	        for (BackupTarget target : targets) {
	            target.getBackupQueue().fileCheckDone();
	        }
	        
	        sendStatsChanged();
    	}
    	finally {
    		fileCheckInProgress = false;
    		backupManager.wakeupSelector(WakeupCode.FileCheckDone);
    	}
    }

    /**
     * Add the file to the global file todo set and to the backup queue of every target.
     * 
     * @param fileStat
     * @param topLevel
     * @return BackupFile
     * @throws IOException
     */
    private BackupFile addFileToAll(Context ctx, FileStat fileStat, FileId fileId, FileId parentFileId, boolean topLevel)
        throws IOException {
        if (log.isLoggable(Level.FINEST)) {
            log.finest("BPM:: Adding file to all - fileId=" + fileId + ", " + fileStat);
        }

        BackupFile backupFile = new BackupFile(fileId, parentFileId, fileStat);

        // The global set is updated under ftsMonitor, which is released before targets are read,
        // so this path never nests the two monitors.
        synchronized (ftsMonitor) {
            // See if FTS already contains the file.
            boolean newFile = true;
            FileTodoIndex fileTodoIndex = FileTodoIndex.newIndex(
                backupFile, true, fileStat.length(), fileStat.lastModified()
            );

            FileTodoIndex existing = fileTodoSet.addFileTodoIndex(fileTodoIndex);
            if (existing != null) {
                // -- Update stats if index changed.
                if (fileTodoIndex != existing) {
                    stats.decrementStats(backupFile, existing.getSourceLength());
                    stats.incrementStats(fileStat, ctx.scan);
                }
            }
            else {
                stats.incrementStats(fileStat, ctx.scan);
            }
        }

        BackupTarget[] targets = getTargets();
        if (targets.length > 0) {
            for (BackupTarget target : targets) {
                target.getBackupQueue().addFile(backupFile, fileStat, topLevel);
            }
        }

        return backupFile;
    }

    /**
     * Commit any pending changes to the Global file todo set.
     */
    private void commitGlobalTodos() {
        try {
            synchronized (ftsMonitor) {
                fileTodoSet.commit();
            }
        }
        catch (BplusTreeCleared e) {
            DebugException d = new DebugException(msg("BplusTreeCleared committing global file todos...rescan!" + e), e);
            log.log(Level.WARNING, d.getMessage(), d);
            errorRescan();
        }
        catch (IOException e) {
            String msg = msg("Exception committing global file todos! " + e);
            log.log(Level.WARNING, msg, new DebugException(msg, e));
        }
    }

    private void addDeletedTreeToAll(FileId fileId) throws Exception {
        // -- Register deleted tree in each target.
        BackupTarget[] targets = getTargets();
        if (targets.length > 0) {
            for (BackupTarget target : targets) {
                target.getBackupQueue().addDeletedTree(fileId);
            }
        }
    }

    /**
     * Returns a snapshot. Targets added or removed afterwards are not seen by the caller's loop.
     */
    private BackupTarget[] getTargets() {
        BackupTarget[] targets;
        synchronized (targetsMonitor) {
            targets = this.targets;
        }
        return targets;
    }

    /**
     * Add target to the list of known targets.
     * 
     * @param target
     * @return True if the target doesn't already exist.
     */
    public boolean addExistingTarget(BackupTarget target) {
        synchronized (targetsMonitor) {
            // Runs before the duplicate check, so even an already-known target gets current scan
            // stats.
            setScanStatsInTarget(target);

            // Does target already exist?
            for (BackupTarget existing : targets) {
                // Targets are matched by id, not by object. A second object with the same id is
                // rejected.
                if (existing.getTargetId() == target.getTargetId()) {
                    return false;
                }
            }

            ArrayList<BackupTarget> list = new ArrayList<BackupTarget>(Arrays.asList(targets));
            list.add(target);
            // Changes build a new array and never modify an old one, so snapshots returned by
            // getTargets can be iterated without the lock.
            targets = list.toArray(new BackupTarget[list.size()]);
            return true;
        }
    }

    /**
     * Add a new target and copy the global file todo set to it.
     * 
     * @param target
     */
    public void addNewTarget(BackupTarget target) {
        if (log.isLoggable(Level.FINE)) {
            log.fine("BPM:: Adding new target to backup paths manager - target=" + target);
        }
        try {
            synchronized (targetsMonitor) {
                // add target if new (not existing)
                boolean added = addExistingTarget(target);
                // if added to the targets set, then do some more work with it
                if (added) {
                    setScanStatsInTarget(target);

                    // Lock order here is targetsMonitor, then ftsMonitor. Any new code nesting
                    // both must keep that order.
                    synchronized (ftsMonitor) {
                        // Copy file todo set so that the target contains any uncommitted changes to the global todos.
                        target.copyFileTodoSet(fileTodoSet);
                    }
                }
            }
        }
        catch (IOException e) {
            String msg = msg("Exception copying global file todo set...rescan " + e);
            log.log(Level.WARNING, msg, new DebugException(msg, e));
            errorRescan();
        }
    }

    public void setScanStatsInTarget( BackupTarget target) {
        // make sure target has current stats for numbers of files
        // set in to target stats.
        boolean scanning = isScanInProgress();
        int numFiles = stats.getTotalFiles();
        long numBytes = stats.getTotalSize();
        log.info("Setting scan stats in target=" + target.getIdPair() +
            ", scanning=" + scanning + ", numFiles=" + numFiles + ", numBytes=" + numBytes + ", stats=" + stats);
        target.getStats().setScanning(scanning);
        target.getStats().setNumFilesScanned(numFiles);
        target.getStats().setNumBytesScanned(numBytes); 
    }

    /**
     * Remove target from the list of targets.
     * 
     * @param target
     */
    public void removeTarget(BackupTarget target) {
        synchronized (targetsMonitor) {
            boolean removed = false;
            ArrayList<BackupTarget> list = new ArrayList<BackupTarget>(Arrays.asList(targets));
            for (Iterator iterator = list.iterator(); iterator.hasNext();) {
                BackupTarget existing = (BackupTarget) iterator.next();
                if (existing.getTargetId() == target.getTargetId()) {
                    // Only the first target with a matching id is removed.
                    iterator.remove();
                    removed = true;
                    break;
                }
            }
            if (removed) {
                targets = list.toArray(new BackupTarget[list.size()]);
            }
        }
    }

    /** Clear all targets. */
    public void clearTargets() {
        synchronized (targetsMonitor) {
            // Callers still iterating an older snapshot keep seeing the old targets.
            targets = new BackupTarget[0];
        }
    }

    // ////////////////////////////////////////////////////////////////////////////////////
    //
    // Event listening
    //
    // ////////////////////////////////////////////////////////////////////////////////////

    public void updateScanInterval() {
    }

    public void handleEvent(BackupPathsConfig.Events.PathSetModifiedEvent event) {
        backupPathsChanged();
    }

    public void handleEvent(BackupPathsConfig.Events.UserExcludesModifiedEvent event) {
        backupPathsChanged();
    }

    public void handleEvent(BackupPathsConfig.Events.SystemExcludesModifiedEvent event) {
        backupPathsChanged();
    }

    public void handleEvent(BackupPathsConfig.Events.ManualFileWatchPatternsModifiedEvent event) {
        backupPathsChanged();
    }

    public void handleEvent(BackupConfig.Events.ScanModifiedEvent event) {
        scanWorker.wakeup();
    }

    public void handleEvent(BackupConfig.Events.WatcherNoActivityIntervalModifiedEvent event) {
        updateChangedFileDelay();
    }

    public void handleEvent(BackupConfig.Events.WatchFilesModifiedEvent event) {
        updateWatchFiles();
        scanWorker.wakeup();
    }

    // ////////////////////////////////////////////////////////////////////////////////////
    //
    // Inner classes
    //
    // ////////////////////////////////////////////////////////////////////////////////////

    /**
     * Runs a full scan when one is due, then starts the scheduled file queue and waits before checking again.
     */
    private class ScanWorker extends AWorker {
        public ScanWorker() {
            super("ScanWrkr");
        }

        @Override
        protected void doWork() {
            if (!super.isRunning()) {
                return;
            }

            // -- Check to see if we should run a full scan.
            boolean intervalReached = false;
            boolean shouldScan = shouldScanNow();
            if (!shouldScan) {
                intervalReached = hasScanIntervalBeenReached();
                shouldScan = intervalReached;
            }

            // -- Run full scan.
            if (shouldScan && super.isRunning()) {
                // Only interval-triggered scans turn on the deleted-file check. Scans started by
                // shouldScanNow keep the stored value.
                if (!stats.isCheckForDeletes() && intervalReached) {
                    // -- Set check for deletes to true if the scan interval was reached
                    stats.setCheckForDeletes(true);
                    stats.save();
                }
                runFullScan();
            }

            // -- Start the scheduled file queue if everything is good.
            if (super.isRunning()) {
                boolean ok = isOkToRun();
                if (ok) {
                    startScheduledFileQueue();
                    
                    // -- Wait a minute before checking again.
                    delay(ERROR_RESCAN_DELAY);
                }
                else {
                    log.info(msg("No longer OK to run, stopping..."));
                    // Stops both the scanner and the file queue, not just this worker.
                    BackupPathsManager.this.stop();
                }
            }
        }

        private void delay(long ms) {
            synchronized (this) {
                try {
                    wait(ms);
                }
                catch (InterruptedException e) {
                    Thread.interrupted();
                }
            }
        }

        @Override
        protected boolean handleException(Throwable e) {
            if (e instanceof OutOfMemoryError) {
                backupManager.sendEvent(new OutOfMemoryEvent(BackupPathsManager.this, (OutOfMemoryError) e,
                    "OutOfMemoryError running full scan...closing all target manifests!"));
            }
            else {
                String msg = msg("Exception running full scan...continuing " + e);
                log.log(Level.WARNING, msg, new DebugException(msg, e));
            }

            return true;
        }

        @Override
        public void finish() throws Exception {
            super.finish();
            // Wakes threads in waitUntilStopped once the worker finishes.
            wakeupScanWorkerWaiters();
        }
    }
    
    private static final boolean isMac() {
        return SystemProperties.isOs(Os.Macintosh);
    }

 	private boolean shouldScanNow() {
		long lastCompletedScanDate = stats.getLastCompletedScanDate();
		
        // -- Scan now if a full scan has not been completed. 
        if (lastCompletedScanDate == 0) {
            log.info(msg("shouldScanNow: Scan now because there is no last completed scan date."));
            return true;
        }

        // -- Scan now if we are using the jna watchers and they have no backup paths loaded. 
        if (pathsListener != null && getConfig().watchFiles.getValue() && !rules.isEmpty()) {
            if (!pathsListener.hasBackupPaths()){
                log.info(msg("shouldScanNow: PATHS LISTENER: Scan now because the paths listener does not have paths loaded."));
                return true;
            }
        }
        return false;
 	}
    
    /**
     * @return true if the scan interval has been reached
     */
    private boolean hasScanIntervalBeenReached() {
        try {
            long lastCompletedScanDate = stats.getLastCompletedScanDate();
            long now = System.currentTimeMillis();
            Date lastCompleted = new Date(lastCompletedScanDate);
            long scanInterval = getConfig().scanInterval.getValue();

            // -- Interval is < then 1 day.
            if (scanInterval < 86400000L) {
                if ((now - lastCompletedScanDate) > scanInterval) {
                    log.info(msg("hasIntervalBeenReached: MINUTELY/HOURLY: Scan now because scan interval has been reached" +
                            " - scanInterval=" + scanInterval + ", now=" + new Date(now) + ", lastCompleted="
                        + lastCompleted));
                    return true;
                }
            }
            // -- Intervale is >= 1 day.
            else {
                // -- Get TOD to scan.
                String timeOfDay = getConfig().scanTime.getValue();
                Date scanDate = Time.getTodayAtTimeOfDay(timeOfDay);
                long diff = now - scanDate.getTime();
                long window = 120000L;
                // A daily scan fires only within 120000 ms after scanDate, and only if the last
                // completed scan ended before scanDate. With scanDate at 02:00:00 and now at
                // 02:01:30, diff is 90000 and the scan runs. At 02:03:00 diff is 180000, so that
                // day is skipped. The worker rechecks every ERROR_RESCAN_DELAY (60000 ms), so the
                // window spans at least one check while no scan is running.
                if ((diff >= 0 && diff <= window) && (scanDate.getTime() > lastCompleted.getTime())) {
                    log.info(msg("hasIntervalBeenReached: DAILY: Scan now because scan TOD has been reached" +
                            " - scanDate=" + scanDate + ", scanInterval=" + scanInterval +
                        ", now=" + new Date(now) + ", lastCompleted=" + lastCompleted));
                    return true;
                }
            }
        }
        catch (ParseException e) {
            String msg = msg("hasIntervalBeenReached: Exception getting scan interval " + e);
            log.log(Level.WARNING, msg, new DebugException(msg, e));
        }
        return false;
    }

    private static boolean finer() {
        return log.isLoggable(Level.FINER);
    }

    private class Context {

        /**
         * true for a full scan, false for watcher-driven checks.
         */
        boolean scan;
        boolean followVolumes;

        public Context(boolean scan) {
            this.scan = scan;
        }
    }

    /**
     * Signals that work must stop. It is caught and rethrown as control flow, not treated as an
     * error.
     */
    private class StoppedException extends ControlException {

        private static final long serialVersionUID = 2300665845222605206L;

        public StoppedException() {
        }
    }

    /**
     * Lock for every use of fileTodoSet.
     */
    private class FileTodoSetMonitor {
        // Monitor class.
    }

    /**
     * Lock for every read and replacement of the targets array.
     */
    private class BackupTargetsMonitor {
        // Monitor class.
    }

    public void log() {
        log.config("BackupPathsManager.this=" + this);
        log.config("BackupPathsManager.scheduledFileQueue=" + scheduledFileQueue);
        synchronized (targetsMonitor) {
            for (BackupTarget target : targets) {
                log.config("BackupPathsManager.targetId=" + target.getTargetId());
            }
        }
    }

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("BackupPathsManager[ ");
        buffer.append("scannerRunning = ").append(scannerRunning);
        buffer.append(", scanInProgress = ").append(scanInProgress);
        buffer.append(", fileCheckInProgress = ").append(fileCheckInProgress);
        buffer.append(", fileQueueRunning = ").append(fileQueueRunning);
        buffer.append(", rules=").append(rules);
        if (manualFileWatchPatterns != null) {
            buffer.append(", manualFileWatchPatterns=").append(manualFileWatchPatterns);
        }
        buffer.append(", errorRescan=").append(errorRescan);
        buffer.append(", stats=").append(stats);
        buffer.append(", roots=").append(roots);
        buffer.append(" ]");
        return buffer.toString();
    }
    
    public class RescanWork extends ABackupWork {

        public RescanWork() {
            super(null);
        }

        @Override
        public int getPriority() {
            // Integer.MAX_VALUE is the largest possible priority value.
            return Integer.MAX_VALUE;
        }

        @Override
        public void performWork() {
            BackupPathsManager.this.rescan();
        }
    }

    private String msg(String msg) {
        // Every message carries the manager's full state from toString.
        return "BPM:: " + msg + "; " + this;
    }

}
