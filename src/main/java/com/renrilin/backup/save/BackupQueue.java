package com.renrilin.backup.save;

import com.renrilin.auth.ILicense;
import com.renrilin.backup.BackupManager;
import com.renrilin.backup.BackupStopCode;
import com.renrilin.backup.BackupTarget;
import com.renrilin.backup.event.OutOfMemoryEvent;
import com.renrilin.backup.event.backup.FileBackupDoneEvent;
import com.renrilin.backup.event.backup.FileBackupRetryEvent;
import com.renrilin.backup.event.manifest.RescanEvent;
import com.renrilin.backup.exception.QueueNotRunningException;
import com.renrilin.backup.handler.BackupHandler;
import com.renrilin.backup.handler.BackupHandler128;
import com.renrilin.backup.handler.BackupHandlerClosedException;
import com.renrilin.backup.handler.BackupHandlerEnv;
import com.renrilin.backup.handler.BackupHandlerFactory;
import com.renrilin.backup.handler.IBackupHandler;
import com.renrilin.backup.handler.NoCompressionBackupHandler;
import com.renrilin.backup.handler.NoCompressionBackupHandler128;
import com.renrilin.backup.handler.SymlinkBackupHandler;
import com.renrilin.backup.handler.SymlinkBackupHandler128;
import com.renrilin.backup.manifest.BackupFile;
import com.renrilin.backup.manifest.FileManifest;
import com.renrilin.backup.manifest.FileVersion;
import com.renrilin.backup.manifest.Manifest;
import com.renrilin.backup.manifest.SecureFileVersion;
import com.renrilin.backup.manifest.SourceBlock;
import com.renrilin.backup.manifest.Version;
import com.renrilin.backup.manifest.VersionData;
import com.renrilin.backup.message.IBackupMessage;
import com.renrilin.backup.message.backup.BackupCompletedMessage;
import com.renrilin.backup.message.backup.BackupStartedMessage;
import com.renrilin.backup.message.backup.BackupStoppedMessage;
import com.renrilin.backup.message.backup.DeleteBackupFileMessage;
import com.renrilin.backup.message.backup.RemoveBackupFileMessage;
import com.renrilin.backup.message.backup.SaveBackupDataMessage;
import com.renrilin.backup.message.backup.SaveBackupFileMessage;
import com.renrilin.backup.message.backup.UpdateMetadataMessage;
import com.renrilin.backup.save.delta.IDeltaBlocksContext;
import com.renrilin.backup.save.task.BackupDataTask;
import com.renrilin.backup.save.task.DeleteTask;
import com.renrilin.backup.save.task.FileVersionTask;
import com.renrilin.backup.save.task.RemoveTask;
import com.renrilin.backup.save.task.SaveTask;
import com.renrilin.backup.save.task.Task;
import com.renrilin.bplusj.BplusTreeCleared;
import com.renrilin.crypto.CryptoException;
import com.renrilin.exception.DebugException;
import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.io.ControlException;
import com.renrilin.io.DataFileClosedException;
import com.renrilin.io.DataFileIOException;
import com.renrilin.io.FileUtility;
import com.renrilin.io.ReadBufferException;
import com.renrilin.io.path.FileId;
import com.renrilin.lang.Bool;
import com.renrilin.lang.ThreadUtils;
import com.renrilin.messaging.MessageException;
import com.renrilin.nio.shared.SharedMemory;
import com.renrilin.nio.shared.SharedMemoryBuffer;
import com.renrilin.os.RootPaths;
import com.renrilin.os.file.FileStat;
import com.renrilin.os.mac.spotlight.Spotlight;
import com.renrilin.os.metadata.IMetadataHandler;
import com.renrilin.os.metadata.MetadataServices;
import com.renrilin.os.win.vss.IVolumeShadowSet;
import com.renrilin.os.win.vss.VolumeShadowFile;
import com.renrilin.utils.AWorker;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Os;
import com.renrilin.utils.SizedMap;
import com.renrilin.utils.Stopwatch;
import com.renrilin.utils.SystemProperties;
import com.renrilin.utils.Throttler;
import com.renrilin.utils.UniqueTimestamp;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Where this class nests its own locks, it takes target before ftsMonitor and ftsMonitor before
 * tasks; startBackup, getNextFileTodo and stopBackup keep that order.
 */
public class BackupQueue {
	private static final Logger log = Logger.getLogger(BackupQueue.class.getName());

	private final BackupTarget target;
	private final BackupManager bm;
	private final IMetadataHandler metadataHandler;
	private final BackupStatsManager statsMgr;
	private final FileTodoSet fileTodoSet;
	private final FileTodoSetMonitor ftsMonitor = new FileTodoSetMonitor();
	private FileTodoIndex todoIndex;

	private final LinkedList<Task> tasks = new LinkedList<Task>();
	/**
	 * Source files that failed in a way marked for retry during this run; backupStarted clears it,
	 * and a later successful task removes entries.
	 */
	private final RetrySet retrySet = new RetrySet();

	/**
	 * Read and written only while holding the target monitor (startBackup, stopBackup, isRunning),
	 * which SaveControl.check relies on to abort a save in progress.
	 */
	private boolean running;
	/**
	 * Set by stopBackup and reported once by backupStopped when the run ends.
	 */
	private BackupStopCode stopReasonCode = BackupStopCode.NONE;

	/**
	 * While true, fileCheckDone leaves loading open and scanDone is the one that closes it.
	 */
	private boolean scanning;
	private boolean doneLoadingFiles = true;
	private boolean doneLoadingTasks;

	/**
	 * Not final because waitToStopWhileStarting replaces a worker that will not stop.
	 */
	private TodoWorker todoWorker;
	private TaskWorker taskWorker;

	/**
	 * Created per run in backupStarted and set back to null by closeEnv; handleException checks it
	 * for null before warning.
	 */
	private BackupHandlerEnv env;
	private IBackupHandler todoBackupHandler;

	/**
	 * Last completion ratio sent by sendProgress, used to detect a rise of more than one percent.
	 */
	private double lastCompletionRatio;
	private long lastSendProgressTimestamp;
	private long lastSendToAuthorityTimestamp;

	/**
	 * Maps a parent FileId to whether that parent was excluded, so siblings do not repeat the
	 * parent walk; cleared whenever loading or a run restarts.
	 */
	private ParentCache parentCache = new ParentCache();
	private ThreadLocal<Manifest> manifests = new ThreadLocal<Manifest>();

	private final Throttler.ThrottlerInstance throttlerInstance;
	private final RootPaths roots;
	private final Spotlight spotlight;

	/**
	 * Source of the timestamps for new versions and delete markers; getNextTimestamp is called for
	 * each save and delete.
	 */
	private final UniqueTimestamp ut = new UniqueTimestamp();

	// ------------------------------------
	// Constructor: public BackupQueue(BackupTarget target)
	// ------------------------------------
	public BackupQueue(BackupTarget target) {
		this.target = target;
		this.bm = (BackupManager)target.getBackupManager();
		this.metadataHandler = MetadataServices.getInstance().getHandler();

		String ftsPath = getFileTodoSetPath();
		this.fileTodoSet = new FileTodoSet(ftsPath);

		this.statsMgr = new BackupStatsManager(this.target.getManifestMgr());
		this.roots = bm.getRoots();

		todoWorker = new TodoWorker();
		taskWorker = new TaskWorker();

		throttlerInstance = target.getThrottlerInstance();

		// A failure to open the set is logged, not thrown, so the queue is still built;
		// startBackup and scanStarted try to open it again.
		try {
			openFileTodoSet();
			synchronized (ftsMonitor) {
				statsMgr.setFileTodoSetInfo(fileTodoSet);
			}
		} catch (IOException e) {
			DebugException d = new DebugException(msg("Exception opening FileTodoSet! " + e), e);
			log.log(Level.WARNING, d.getMessage(), d);
		}

		// Spotlight exclusion checks run only on macOS; elsewhere the null value turns off both
		// Spotlight checks in this class.
		spotlight = SystemProperties.isOs(Os.Macintosh) ? Spotlight.getInstance() : null;
	}

	/**
	 * Builds the path from the configured cache directory and target id; for example, cache "/c"
	 * and target id T give "/c/cpftT", and an existing "/c/~ftT" is renamed to it first.
	 */
	private String getFileTodoSetPath() {
		String ftsPath = ftsName("cpft");

		String legacyPath = ftsName("~ft");
		if (new File(legacyPath).exists()) {
			FileTodoSet.renameFiles(legacyPath, ftsPath);
		}

		return ftsPath;
	}

	private String ftsName(String prefix) {
		String cachePath = target.getBackupManager().getConfig().cachePath.getValue();
		return cachePath + "/" + prefix + target.getTargetId();
	}

	public Throttler.ThrottlerInstance getThrottlerInstance() {
		return throttlerInstance;
	}

	/**
	 * Stops the workers before closing the set, so neither thread is still reading the set when it
	 * closes.
	 */
	public void close() {
		stopBackup(BackupStopCode.CLOSED);
		closeFileTodoSet();
	}

	/**
	 * Returns a copy taken under RetrySet's lock, so callers can iterate while workers keep
	 * adding.
	 */
	public Collection<File> getRetryFiles() {
		return retrySet.getFiles();
	}

	public void clearRetries() {
		retrySet.clear();
	}

	/**
	 * If open reports that the tree was cleared, a full rescan is requested and the set is opened
	 * once more; that second open has no catch, so its failure reaches the caller.
	 */
	private void openFileTodoSet() throws IOException {
		synchronized (ftsMonitor) {
			try {
				fileTodoSet.open();
			} catch (BplusTreeCleared e) {
				DebugException d = new DebugException(msg("The file todo set was cleared...send rescan event!" + e), e);
				log.log(Level.WARNING, d.getMessage(), d);
				target.sendEvent(new RescanEvent(target, true));
				fileTodoSet.open();
			}
		}
	}

	private void closeFileTodoSet() {
		synchronized (ftsMonitor) {
			fileTodoSet.close();
		}
	}

	// ------------------------------------
	// Start Backup
	// ------------------------------------
	public void startBackup() throws IOException {
		// The whole start runs under the target monitor; the wait inside waitToStopWhileStarting
		// releases it, so a worker's finish can take the lock and notify.
		synchronized (target) {
			logEnter("startBackup");

			if (!running) {
				int count = 0;
				do {
					// A new run starts only after both workers of the previous run have stopped;
					// otherwise the loop asks them to stop and waits before checking again.
					if (!todoWorker.isStopped() || !taskWorker.isStopped()) {
						waitToStopWhileStarting(count);
						count++;
					} else {
						running = true;
						stopReasonCode = BackupStopCode.NONE;

						// Reopens the set, because close, handleWorkerException or an earlier stop
						// may have closed it.
						openFileTodoSet();

						todoWorker.start();
						taskWorker.start();
						log.fine(msg("BackupQueue started..."));
					}
				} while (!running);
			} else {
				log.fine(msg("BackupQueue backup is already running."));
			}

			logExit("startBackup");
		}
	}

	/**
	 * Asks both workers to stop on every pass; once count is above 6 (the eighth pass, after about
	 * 35 seconds of 5-second waits), a worker still running is logged with a thread dump and
	 * replaced with a fresh one.
	 */
	private void waitToStopWhileStarting(int count) {
		log.fine(msg("BackupQueue worker not stopped...waiting"));
		taskWorker.stop();
		todoWorker.stop();

		if (count > 6) {
			if (!taskWorker.isStopped()) {
				DebugException d = new DebugException(msg("BackupQueue FAILED to start. TaskWorker didn't stop. Initializing new BackupWorker! "
						+ " ThreadDump:\n" + ThreadUtils.dumpThreads(true)));
				log.log(Level.WARNING, d.getMessage(), d);
				taskWorker = new TaskWorker();
			}

			if (!todoWorker.isStopped()) {
				DebugException d = new DebugException(msg("BackupQueue FAILED to start. TodoWorker didn't stop. Initializing new BackupWorker! "
						+ " ThreadDump:\n" + ThreadUtils.dumpThreads(true)));
				log.log(Level.WARNING, d.getMessage(), d);
				todoWorker = new TodoWorker();
			}

			count = 0;
		}

		try {
			// Must be called while holding the target monitor, as startBackup does;
			// TaskWorker.finish and backupStopped call target.notifyAll to end this wait early.
			target.wait(5000);
		} catch (InterruptedException e) {
			Thread.interrupted();
		}
	}

	public void stopBackup(BackupStopCode stopReasonCode) {
		synchronized (target) {
			logEnter("stopBackup");

			if (running) {
				log.fine(msg("Stopping save queue backup...stopReasonCode=" + stopReasonCode));

				running = false;
				this.stopReasonCode = stopReasonCode;

				taskWorker.stop();
				todoWorker.stop();
				// Closes the running save handler and drops queued tasks before waiting, so both
				// workers have no work left to finish.
				this.closeHandlers();

				// Waits at most one second; the env is closed afterwards even if a worker has not
				// stopped by then.
				waitForStop(1000);

				closeEnv();
				log.fine(msg("...BackupQueue stopped."));
			} else {
				log.fine(msg("BackupQueue already stopped."));
			}

			logExit("stopBackup");
		}
	}

	/**
	 * Polls every 25 ms until both workers report stopped or waitTime has passed; a zero or
	 * negative waitTime returns at once. With 1000 ms that is about 40 polls at most.
	 */
	private void waitForStop(long waitTime) {
		if (waitTime <= 0) {
			return;
		}

		long start = System.currentTimeMillis();
		long waited = 0;
		while (!taskWorker.isStopped() || !todoWorker.isStopped()) {
			waited = System.currentTimeMillis() - start;
			if (waited < waitTime) {
				ThreadUtils.delay(25);
			} else {
				break;
			}
		}

		// waited holds the last measured time, which stays 0 when both workers were already
		// stopped.
		if (finer()) {
			log.finer("...waited=" + waited);
		}
	}

	public boolean isRunning() {
		synchronized (target) {
			return running;
		}
	}

	// ------------------------------------
	// Prepare File Todo Set
	// ------------------------------------
	public void copyFileTodoSet(FileTodoSet anotherFileTodoSet) throws IOException {
		logEnter("copyFileTodoSet");

		parentCache.clear();

		synchronized (ftsMonitor) {
			startLoading();
			clearFileTodos();
			fileTodoSet.copyFromAnother(anotherFileTodoSet);
			statsMgr.setFileTodoSetInfo(fileTodoSet);
			doneLoading();
		}

		logExit("copyFileTodoSet");
	}

	public void clearFileTodos() {
		try {
			parentCache.clear();
			clearRetries();
			synchronized (ftsMonitor) {
				fileTodoSet.clear();
				statsMgr.resetFileTodoStats();
			}
			clearTasks();
		} catch (IOException e) {
			DebugException d = new DebugException(msg("Exception in clearFileTodos() " + e), e);
			log.log(Level.WARNING, d.getMessage(), d);
		}
	}

	/**
	 * Closes the handler held by each queued SaveTask before dropping it; other task types are
	 * dropped without any call.
	 */
	public void clearTasks() {
		synchronized (tasks) {
			if (!tasks.isEmpty()) {
				log.fine(msg("Clearing tasks - #tasks=" + tasks.size()));

				for (Task task : tasks) {
					if (task instanceof SaveTask) {
						((SaveTask)task).closeHandler();
					}
				}

				tasks.clear();
			}
		}
	}

	// ------------------------------------
	// Scan Started
	// ------------------------------------
	public void scanStarted() throws IOException {
		logEnter("scanStarted");

		openFileTodoSet();
		parentCache.clear();
		scanning = true;
		startLoading();
		statsMgr.getStats().setScanning(true);
		statsMgr.getStats().setNumScheduledFiles(0);
		statsMgr.getStats().setNumScheduledBytes(0);
	}

	// ------------------------------------
	// Scan Done
	// ------------------------------------
	public void scanDone(int numFiles, long numBytes) {
		logEnter("scanDone");

		doneLoading();
		scanning = false;
		BackupStats stats = statsMgr.getStats();
		stats.setScanning(false);
		stats.setNumFilesScanned(numFiles);
		stats.setNumBytesScanned(numBytes);

		boolean backupActivity = false;
		int numRemainingFilesToBackup = stats.getNumRemainingFilesToBackup();
		if (numRemainingFilesToBackup == 0) {
			log.info(msg("Scan done and nothing to do, indicate backup activity - stats=" + stats));
			backupActivity = true;
		}
		target.sendBackupUsageStats(true, backupActivity);

		// Closes the Manifest this calling thread opened through addFile during the scan.
		closeManifest();
	}

	// ------------------------------------
	// Manifest Context Open
	// ------------------------------------
	private Manifest getManifest() {
		Manifest manifest = manifests.get();
		if (manifest == null || !manifest.isOpen()) {
			manifest = target.getManifestMgr().openManifest();
			if (manifest == null) {
				throw new RuntimeException(msg("Failed to open Manifest for thread=" + Thread.currentThread()));
			}
			manifests.set(manifest);
		}
		return manifest;
	}

	// ------------------------------------
	// Close Manifest Context
	// ------------------------------------
	private void closeManifest() {
		Manifest manifest = manifests.get();
		if (manifest != null) {
			manifests.remove();
			target.getManifestMgr().closeManifest(manifest);
			target.getManifestMgr().closeFilesIfUnused();
		}
	}

	// ------------------------------------
	// Schedule Files Started
	// ------------------------------------
	public void fileCheckStarted() {
		startLoading();
	}

	// ------------------------------------
	// Schedule Files Done
	// ------------------------------------
	public void fileCheckDone() {
		// Loading is closed here only outside a scan; during a scan scanDone closes it.
		if (!scanning) {
			doneLoading();
		}
		closeManifest();
	}

	// ------------------------------------
	// Start Loading Tasks
	// ------------------------------------
	private void startLoading() {
		doneLoadingFiles = false;
		doneLoadingTasks = false;
	}

	// ------------------------------------
	// Finish Loading Tasks
	// ------------------------------------
	private void doneLoading() {
		commitFileTodos();
		doneLoadingFiles = true;
		todoWorker.wakeup();
	}

	// ------------------------------------
	// Is Backup Done
	// ------------------------------------
	private boolean isBackupDone() throws IOException {
		if (doneLoadingFiles && doneLoadingTasks) {
			synchronized (tasks) {
				return tasks.size() == 0 ? true : false;
			}
		}
		return false;
	}

	// ------------------------------------
	// Add Deleted Tree
	// ------------------------------------
	public void addDeletedTree(FileId parentFileId) throws IOException, CryptoException {
		Manifest manifest = getManifest();
		if (manifest != null) {
			SecureFileVersion entry = manifest.getFileManifest().getSecureBackupFileVersion(parentFileId);
			if (entry != null) {
				addDeleteFiles(manifest, entry);
			}
		}
	}

	/**
	 * Recurses depth-first through manifest children; each entry's stored file is decrypted with
	 * the 128-bit cipher to get its FileId before its children are looked up.
	 */
	private void addDeleteFiles(Manifest manifest, SecureFileVersion entry) throws IOException, CryptoException {
		BackupFile backupFile = entry.getBackupFile().toBackupFile(bm.getCipher128());
		addDeletedFileTodoIndex(backupFile, entry.getVersion());

		Collection<SecureFileVersion> children = manifest.getFileManifest().getChildren(backupFile.getFileId());
		if (children != null && children.size() > 0) {
			for (SecureFileVersion child : children) {
				addDeleteFiles(manifest, child);
			}
		}
	}

	// ------------------------------------
	// Add Deleted File
	// ------------------------------------
	public boolean addDeletedFileTodoIndex(BackupFile backupFile, Version lastVersion) throws IOException {
		if (lastVersion != null && !lastVersion.isDeleted()) {
			FileTodoIndex deletedIndex = FileTodoIndex.newDeletedIndex(backupFile, lastVersion.getSourceLastModified());
			addFileTodoIndex(deletedIndex);
			return true;
		}

		return false;
	}

	// ------------------------------------
	// Add Removed File
	// ------------------------------------
	public void addRemovedFileTodoIndex(BackupFile backupFile) throws IOException {
		FileTodoIndex index = FileTodoIndex.newRemovedIndex(backupFile);
		addFileTodoIndex(index);
	}

	// ------------------------------------
	// Add File Backup Index To Queue
	// ------------------------------------
	public final boolean addFile(BackupFile backupFile, FileStat fileStat, boolean topLevel) throws IOException {
		try {
			Manifest manifest = getManifest();
			FileTodo fileTodo = getFileTodo(manifest, backupFile, fileStat);
			if (fileTodo == null) {
				if (topLevel) {
					log.fine(msg("Checking top level file " + backupFile));
					try {
						addParentFileTodoIfNecessary(backupFile, false);
					} catch (SkipFileTodoException e) {
						;
					}
				}
				return false;
			}
			addFileTodoIndex(fileTodo.getFileTodoIndex());
			return true;
		} catch (DataFileClosedException e) {
			closeFileTodoSet();
			throw e;
		}
	}

	private boolean addFileDirectly(BackupFile backupFile, FileStat fileStat) throws SkipFileTodoException, IOException {
		Manifest manifest = getManifest();
		final FileTodo fileTodo = getFileTodo(manifest, backupFile, fileStat);
		if (fileTodo == null) {
			return false;
		}
		processTodo(fileTodo);
		return true;
	}

	// ------------------------------------
	// Get File Todo
	// ------------------------------------
	private FileTodo getFileTodo(Manifest manifest, BackupFile backupFile, FileStat fileStat) throws IOException {
		FileId fileId = backupFile.getFileId();
		Version lastVersion = manifest.getLastVersion(fileId);

		boolean newFile = true;
		if (lastVersion != null) {
			newFile = false;
			if (shouldSkipFile(fileStat, lastVersion)) {
				return null;
			}
		}

		FileTodoIndex index = FileTodoIndex.newIndex(backupFile, newFile, fileStat.length(), fileStat.lastModified());
		FileTodo todo = new FileTodo(index);
		todo.setLastVersion(lastVersion);
		todo.setFileStat(fileStat);
		return todo;
	}

	/**
	 * Skips only a live version of the same file type that is a directory, or whose modification
	 * time and length both match. For example, a file with equal modification time but length 100
	 * against 120 is not skipped, and any type change or deleted version forces a backup.
	 */
	private boolean shouldSkipFile(FileStat fileStat, Version version) {
		if (!version.isDeleted()) {
			if (fileStat.getFileType() != version.getFileType()) {
				return false;
			}

			if (fileStat.isDirectory()) {
				return true;
			}

			if (fileStat.lastModified() == version.getSourceLastModified() && fileStat.length() == version.getSourceLength()) {
				return true;
			}
		}

		return false;
	}

	// ------------------------------------
	// Add File Todo Index
	// ------------------------------------
	private void addFileTodoIndex(FileTodoIndex fileTodoIndex) throws IOException {
		synchronized (ftsMonitor) {
			FileTodoIndex existing = fileTodoSet.addFileTodoIndex(fileTodoIndex);
			if (existing != null) {
				if (fileTodoIndex != existing) {
					// replaced with new index
					statsMgr.removeFileTodoIndex(existing);
					statsMgr.addFileTodoIndex(fileTodoIndex);
				}
			} else {
				statsMgr.addFileTodoIndex(fileTodoIndex);
			}
			ftsMonitor.notifyAll();
		}
	}

	// ------------------------------------
	// Remove In Progress FileTodo
	// ------------------------------------
	private void removeInProgressFileTodo(FileTodo fileTodo) throws IOException {
		synchronized (ftsMonitor) {
			boolean removed = fileTodoSet.removeFileTodoIndex(fileTodo.getFileTodoIndex().getFileId());
			if (removed) {
				statsMgr.removeInProgressFileTodo(fileTodo);
			}
		}
	}

	// ------------------------------------
	// Commit (Checkpoint) the FileTodoSet
	// ------------------------------------
	private void commitFileTodos() {
		try {
			synchronized (ftsMonitor) {
				fileTodoSet.commit();
			}
		} catch (IOException e) {
			String msg = msg("Exception committing file todos! " + e);
			log.log(Level.WARNING, msg, new DebugException(msg, e));
		}
	}

	// ------------------------------------
	// Get Next FileTodo
	// ------------------------------------
	private FileTodoIndex getNextFileTodo() throws IOException {
		synchronized (ftsMonitor) {
			if (!doneLoadingTasks) {
				if (fileTodoSet.getNumTodos() > 0) {
					todoIndex = fileTodoSet.getNextFileTodo(todoIndex);
					if (todoIndex != null) {
						return todoIndex;
					}
				}

				if (doneLoadingFiles && !doneLoadingTasks) {
					doneLoadingTasks = true;
					taskWorker.wakeup(); // ensure taskWorker wakes and checks if backup done
					return null;
				}
			}

			// wait for another todo to be added
			try {
				Stopwatch st = new Stopwatch();
				ftsMonitor.wait(5000);
				if (finest()) {
					log.finest("removeNextFileTodo...waited(ms): " + st.stop());
				}
			} catch (InterruptedException e) {
				Thread.interrupted();
			}

			return null;
		}
	}

	// ------------------------------------
	// Process FileTodo
	// ------------------------------------
	private void processTodo(FileTodo fileTodo) throws SkipFileTodoException, IOException {
		throttlerInstance.throttle();

		FileTodoIndex fileTodoIndex = fileTodo.getFileTodoIndex();
		BackupFile backupFile = fileTodoIndex.getBackupFile();
		boolean skipped = false;
		boolean removeInProgressTodo = false;
		boolean saved = false;

		boolean retry = false;
		int retryCount = 0;
		do {
			retry = false;

			try {
				loadFileTodo(fileTodo);

				if (!fileTodoIndex.isDeleted() &&
					!backupFile.isResourceFile()) {
					addParentFileTodoIfNecessary(backupFile, true);
				}

				FileStat fileStat = fileTodo.getFileStat();

				statsMgr.setAnalyzingFileTodo(fileTodo);
				target.gatherRate();

				if (fileTodoIndex.isRemoved()) {
					removeFile(fileTodo);

				} else if (fileTodoIndex.isDeleted()) {
					// A delete is dropped when the path still resolves to the same FileId; a
					// different id at that path means the old id is deleted anyway.
					if (fileStat.exists()) {
						if (backupFile.getFileId().equals(FileId.getFileId(fileStat.getSafePath()))) {
							log.fine("Delete indicated but file *does* exists...skipping " + fileTodoIndex);
							throw new SkipFileTodoException();

						} else {
							// It's either a legacy file id or someone deleted it and recreated it with another name
							log.finer("Deleting legacy fileId " + fileTodoIndex);
						}
					}

					deleteFile(fileTodo);

				} else {
					// A missing file under a path with no root in RootPaths is kept for a later
					// run; a missing file under a known root is skipped.
					if (!fileStat.exists()) {
						if (!roots.hasRoot(backupFile.getPath())) {
							log.fine("Save indicated but file doesn't exists because there is NO root path..." + "keeping " + fileTodoIndex);
							throw new KeepFileTodoException();

						} else {
							log.fine("Save indicated but file no longer exists...skipping " + fileTodoIndex);
							throw new SkipFileTodoException();
						}
					}

					saveFile(fileTodo, new Version(ut.getNextTimestamp(), fileStat));
					saved = true;
				}

				fileTodo.doneAnalyzing();

			} catch (KeepFileTodoException e) {
				removeInProgressTodo = false;

			} catch (SkipFileTodoException e) {
				skipped = true;
				removeInProgressTodo = true;

			} catch (Throwable e) {
				try {
					removeInProgressTodo = handleException(fileTodo, e, true);

				} catch (RetryFileTodoException re) {
					if (retryCount == 0) {
						log.info(msg("Retrying..." + fileTodo));
						retryCount++;
						retry = true;
					}
				}
			} finally {
				if (removeInProgressTodo) {
					removeInProgressFileTodo(fileTodo);

					sendProgress();
				}
			}
		} while (retry);

		// Resource files are handled only after a regular file was saved, and directly on this
		// thread; a Skip from one of them propagates out of this method.
		if (saved && backupFile.isFile()) {
			addResourceFileTodos(backupFile);
		}

		if (skipped) {
			throw new SkipFileTodoException();
		}
	}

	// ------------------------------------
	// Load FileTodo
	// ------------------------------------
	private void loadFileTodo(FileTodo fileTodo) throws SkipFileTodoException, IOException {
		FileTodoIndex fileTodoIndex = fileTodo.getFileTodoIndex();
		FileId fileId = fileTodoIndex.getFileId();
		BackupFile backupFile = fileTodoIndex.getBackupFile();

		Version lastVersion = fileTodo.getLastVersion();
		if (!fileTodoIndex.isNewFile() && lastVersion == null) {
			lastVersion = getManifest().getLastVersion(fileId);
			if (lastVersion == null) {
				log.warning("Analyze: Last Version is null for non-new file...skipping - " + fileTodoIndex);
				throw new SkipFileTodoException();
			}
			fileTodo.setLastVersion(lastVersion);
		}

		File file = backupFile.getSourceFile(fileTodoIndex.getSourceLength());
		FileStat fileStat = fileTodo.getFileStat();

		// Special Case: VSS for open locked file
		// Use the volume shadow file instead of the real file.
		if (SystemProperties.isOs(Os.Windows) &&
			!backupFile.isDirectory() &&
			bm.getConfig().backupOpenFiles.getValue() &&
			env.isFixedDrive(backupFile.getSourcePath())) {

			IVolumeShadowSet vss = env.getVss();
			if (vss != null) {
				// A snapshot older than the file's recorded change is reopened; for example, a
				// snapshot timestamp of 1000 with a source modification time of 1500 is treated as
				// stale.
				if (fileTodoIndex.getSourceLastMod() > vss.getTimestamp()) {
					log.fine(msg("VolumeShadowService is STALE, re-opening. " + fileTodo));
					env.closeVSS();
					env.openVSS();
				}

				vss = env.getVss();
				if (vss != null) {
					VolumeShadowFile vsFile = vss.getVolumeShadowFile(file);
					if (vsFile != null) {
						file = vsFile;
						backupFile.setSourceFile(file);
						fileStat = null;
					}
				}
			}
		}

		if (fileStat == null) {
			fileStat = FileStat.getFileStat(file, backupFile.getFileType());
			fileTodo.setFileStat(fileStat);
		}

		// The file may have been backed up since it was queued, so the freshly read stat is
		// compared with the last version again.
		if (!fileTodoIndex.isDeleted() && lastVersion != null) {
			if (shouldSkipFile(fileStat, lastVersion)) {
				log.info("Analyze: Last Version is current...skipping. " + fileTodoIndex);
				throw new SkipFileTodoException();
			}
		}

		if (spotlight != null) {
			boolean excluded = spotlight.isExcludedFromBackup(fileStat.getSafePath());
			if (excluded) {
				log.fine("Analyze: File flagged as exclude from backup...skipping. " + fileTodo);
				throw new SkipFileTodoException();
			}
		}

		// Start time is recorded only after every skip check has passed.
		fileTodo.setStartTime(System.currentTimeMillis());
	}

	// ------------------------------------
	// Add Parent File Todo If Necessary
	// ------------------------------------
	private void addParentFileTodoIfNecessary(BackupFile backupFile, boolean direct) throws SkipFileTodoException {
		try {
			FileId parentFileId = backupFile.getParentFileId();

			Boolean excluded = parentCache.get(parentFileId);
			if (excluded == null) {
				excluded = Boolean.FALSE;

				// With no parent file (a filesystem root), nothing is queued and false is cached.
				File parent = backupFile.getSourceFile().getParentFile();
				if (parent != null) {
					FileId parentParentFileId = FileId.getParentFileId(parent);
					FileStat fileStat = FileStat.getFileStat(parent);
					// Re-stats a symlinked parent with an explicit file type, which its log line
					// describes as treating it as a directory; resource files keep the plain
					// symlink stat.
					if (fileStat.isSymlink() && !backupFile.isResourceFile()) {
						log.info("Treating parent symlink as a directory - parent=" + parent +
										", child backupFile=" + backupFile);
						fileStat = FileStat.getFileStat(parent, (byte) 1);
					}
					BackupFile parentBackupFile = new BackupFile(backupFile.getParentFileId(), parentParentFileId,
									fileStat);
					// Returns without caching and without throwing, so the child goes ahead and
					// the next sibling checks this parent again.
					if (!fileStat.exists()) {
						log.warning("Parent file not found! Skipping parent=" + parent +
										", backupFile=" + backupFile + ", direct=" + direct);
						return;
					}

					if (spotlight != null) {
						boolean spotlightExcluded = spotlight.isExcludedFromBackup(fileStat.getSafePath());
						if (spotlightExcluded) {
							log.fine("addParent: File flagged as exclude from backup...skipping - " + parentBackupFile);
							excluded = Boolean.TRUE;
						}
					}

					try {
						if (!excluded) {
							boolean added;
							if (direct) {
								added = addFileDirectly(parentBackupFile, fileStat);
							} else {
								added = addFile(parentBackupFile, fileStat, false);
							}

							// An unchanged parent is not queued, so the walk goes on to the
							// grandparent; it ends at a parent that gets queued, a cached parent,
							// or the filesystem root.
							if (!added) {
								log.finer("Parent was not added as a todo so checking parentBackupFile=" + parentBackupFile);
								addParentFileTodoIfNecessary(parentBackupFile, direct);
							}
						}
					} catch (SkipFileTodoException e) {
						excluded = Boolean.TRUE;
					}
				}

				// Cached only after the recursive walk, so a parent in the cache means its
				// ancestors were already handled.
				parentCache.put(parentFileId, excluded);
			}

			if (excluded) {
				if (log.isLoggable(Level.FINER)) {
					log.finer("addParent: Parent cached as exclude from backup...skipping - " + backupFile);
				}
				throw new SkipFileTodoException();
			}
		} catch (IOException e) {
			DebugException d = new DebugException(msg("Exception adding parent todo - " + backupFile + ", " + e), e);
			log.log(Level.WARNING, d.getMessage(), d);
		}
	}

	/**
	 * Backs up each resource file that the metadata handler reports for a saved file, at once on
	 * this thread, with the saved file's FileId as its parent. An IOException on one entry is
	 * logged and the loop moves on; a Skip ends the loop.
	 */
	private void addResourceFileTodos(BackupFile backupFile) throws SkipFileTodoException {
		if (metadataHandler != null) {
			File sourceFile = backupFile.getSourceFile();
			File[] resourceFiles = metadataHandler.getResourceFiles(sourceFile);
			if (resourceFiles != null && resourceFiles.length > 0) {
				for (File rsrcFile : resourceFiles) {
					try {
						FileId rsrcFileId = FileId.getFileId(rsrcFile);
						FileStat fileStat = FileStat.getFileStat(rsrcFile);
						BackupFile rsrcBackupFile = new BackupFile(rsrcFileId, backupFile.getFileId(), fileStat);
						addFileDirectly(rsrcBackupFile, fileStat);

					} catch (IOException e) {
						DebugException d = new DebugException(msg("Exception adding resource todo - " + backupFile + ", rsrcFile=" +
										rsrcFile + ", " + e), e);
						log.log(Level.WARNING, d.getMessage(), d);
					}
				}
			}
		}
	}

	// ------------------------------------
	// Handle Exceptions
	// ------------------------------------
	private boolean handleException(FileTodo fileTodo, Throwable e, boolean todoWorker) throws RetryFileTodoException {
		if (e instanceof QueueNotRunningException ||
			e instanceof BackupHandlerClosedException ||
			e instanceof SharedMemory.SharedMemoryClosedException) {

			log.fine(msg("BackupQueue: Caught " + e.getClass().getSimpleName() + ": " + e + " - Skip! " + fileTodo));
			if (e instanceof BackupHandlerClosedException && env == null) {
				log.warning(msg("Backup handler env is NULL! - " + fileTodo));
			}
			target.stopBackup(BackupStopCode.NORMAL);
			return false;
		}

		if (e instanceof DebugRuntimeException) {
			String msg = msg("Caught DebugRuntimeException: Stopping backup queue! " + e + ", " + fileTodo);
			target.logAndClose(msg, e);
			target.stop(BackupStopCode.DISCONNECT);
			return false;
		}

		BackupFile backupFile = fileTodo.getBackupFile();
		boolean retry = false;

		// Errors from the data file close the session unless the target is already closing; a
		// closed file is logged at info, anything else as a warning.
		if (e instanceof DataFileIOException) {
			if (!target.isClosing()) {
				String msg = msg("Caught DataFileIOException. Closing session! " + fileTodo + ", " + e);
				if (e instanceof DataFileClosedException) {
					log.info(msg);
				} else {
					log.log(Level.WARNING, msg, new DebugException(msg, e));
				}
				target.closeSession();
				target.stop(BackupStopCode.NONE);
			}
		} else if (e instanceof OutOfMemoryError) {
			bm.sendEvent(new OutOfMemoryEvent(this, (OutOfMemoryError)e, "OutOfMemoryError in BackupQueue! " + fileTodo));
		} else if (e instanceof MessageException) {
			if (!target.isClosing()) {
				log.info(msg("Caught MessageException. Closing session! " + fileTodo + ", " + e));
				target.closeSession();
				target.stop(BackupStopCode.DISCONNECT);
			}
		} else if (e instanceof FileNotFoundException) {
			if (backupFile != null) {
				File srcFile = backupFile.getSourceFile();

				if (srcFile instanceof VolumeShadowFile) {
					log.warning(msg("FileNotFoundException for VolumeShadowFile.  Closing VSS and retrying. " +
									fileTodo));
					env.closeVSS();
					retry = true;

				} else if (todoWorker && srcFile.exists()) {
					// On Windows, the source file could actually exist but be locked
					if (useVSS(backupFile)) {
						throw new RetryFileTodoException();
					} else {
						log.warning(msg("Caught " + LangUtils.getClassShortName(e.getClass()) + ". Skip and retry later! " +
										fileTodo + ", " + e));
						retry = true;
					}
				}
			}

			if (!retry) {
				log.warning(msg("Caught FileNotFoundException. Skipping! " + fileTodo + ", " + e));
			}
		} else if (e instanceof ReadBufferException) {
			log.warning(msg("Caught ReadBufferException. Skip and retry later! " + fileTodo + ", " + e));
			retry = true;
		} else if (e instanceof IOException) {
			// Any other IOException is marked for retry. If the manifest is no longer initialized,
			// the session is closed and the backup stopped.
			retry = true;
			if (!target.getManifestMgr().isInitializedWithoutConfirming()) {
				log.warning(msg("Manifest is NO LONGER INITIALIZED! Closing session and stopping backup. " + fileTodo));
				target.closeSession();
				target.stop(BackupStopCode.NONE);
			} else if (todoWorker) {
				if (useVSS(backupFile)) {
					throw new RetryFileTodoException();
				} else {
					log.warning(msg("Caught " + LangUtils.getClassShortName(e.getClass()) + ". Skip and retry later! " +
									fileTodo + ", " + e));
				}
			}
		} else {
			String msg = msg("Exception: " + e + ", Skipping and removing! " + fileTodo);
			log.log(Level.WARNING, msg, new DebugException(msg, e));
		}

		if (todoWorker && retry) {
			if (backupFile != null) {
				retrySet.add(backupFile.getSourceFile());
				target.sendEvent(new FileBackupRetryEvent(target, backupFile));
			}
		}

		return true;
	}

	/**
	 * True only on Windows with open-file backup on, for a locked file on a fixed drive, when no
	 * snapshot was open and openVSS succeeded; with a snapshot already open it logs and returns
	 * false.
	 */
	private boolean useVSS(BackupFile backupFile) {
		if (backupFile != null &&
			SystemProperties.isOs(Os.Windows) &&
			bm.getConfig().backupOpenFiles.getValue()) {
			if (env.isFixedDrive(backupFile.getSourcePath()) &&
				FileUtility.isLocked(backupFile.getSourceFile())) {
				if (env.getVss() == null) {
					boolean opened = env.openVSS();
					return opened;

				} else {
					log.warning(msg("File was locked but VSS already open! " + backupFile));
				}
			}
		}
		return false;
	}

	// ------------------------------------
	// Handle Save File
	// ------------------------------------
	private void saveFile(FileTodo fileTodo, Version newVersion) throws Exception {
		BackupFile backupFile = fileTodo.getBackupFile();
		FileVersion fileVersion = new FileVersion(backupFile, newVersion);
		SecureFileVersion fileEntryVersion = new SecureFileVersion(fileVersion, bm.getCipher128());

		IBackupHandler handler = getBackupHandler(fileTodo);
		this.todoBackupHandler = handler;

		SaveControl saveControl = new SaveControl(fileTodo, statsMgr.getStats());
		handler.init(env, saveControl, fileEntryVersion);

		VersionData versionData = handler.executeSave(saveControl);
		saveControl.check();

		addTask(new SaveTask(handler, fileTodo, fileVersion, versionData));
	}

	/**
	 * Directories and symlinks get fixed handler classes, and other files get one chosen by file
	 * name. Without the realtime license feature, the three matching handler classes are swapped,
	 * by simple class name, for their 128 variants; other factory handlers stay as they are.
	 */
	private IBackupHandler getBackupHandler(FileTodo fileTodo) {
		BackupFile backupFile = fileTodo.getBackupFile();
		String sourcePath = backupFile.getSourcePath();
		IBackupHandler handler;

		if (backupFile.isDirectory()) {
			handler = new BackupHandler();

		} else if (backupFile.isSymlink()) {
			handler = new SymlinkBackupHandler();
		} else {
			handler = BackupHandlerFactory.getHandlerInstanceByFilename(sourcePath);
		}

		ILicense lic = bm.getLicense();
		if (lic != null) {
			boolean realtime = lic.isAuthorized("admin.backup.realtime");
			if (!realtime) {
				if (handler.getClass().getSimpleName().equals(SymlinkBackupHandler.class.getSimpleName())) {
					handler = new SymlinkBackupHandler128();
				} else if (handler.getClass().getSimpleName().equals(NoCompressionBackupHandler.class.getSimpleName())) {
					handler = new NoCompressionBackupHandler128();
				} else if (handler.getClass().getSimpleName().equals(BackupHandler.class.getSimpleName())) {
					handler = new BackupHandler128();
				}
			}
		} else {
			// Without a license the handler is kept unchanged and only a warning is logged.
			log.warning(msg("License is NULL when getting backup handler!"));
		}

		return handler;
	}

	// ------------------------------------
	// Remove File
	// ------------------------------------
	private void removeFile(FileTodo fileTodo) throws Exception {
		BackupFile backupFile = fileTodo.getBackupFile();

		addTask(new RemoveTask(fileTodo));

		log.fine(target.getTargetId() + " Removed: " + backupFile.getFileId() + " " + backupFile.getSourcePath());
	}

	// ------------------------------------
	// Delete File
	// ------------------------------------
	private void deleteFile(FileTodo fileTodo) throws Exception {
		Version version = fileTodo.getLastVersion();
		version.deleted(ut.getNextTimestamp());

		BackupFile backupFile = fileTodo.getBackupFile();
		assert fileTodo.getLastVersion().isDeleted();

		addTask(new DeleteTask(fileTodo));

		log.fine(target.getTargetId() + " Deleted: " + backupFile.getFileId() + " " + backupFile.getSourcePath());
	}

	// ------------------------------------
	// Process Data Block
	// ------------------------------------
	public void addNewBlock(IBackupHandler backupHandler, FileTodo fileTodo, ByteBuffer data,
		SourceBlock sourceBlock, boolean specialData) throws IOException {

		int numSourceBytes = sourceBlock.getSourceLength();
		if (!specialData) {
			statsMgr.addBackupData(fileTodo, numSourceBytes);
		}

		int outputLen = data.remaining();
		SharedMemoryBuffer sharedMem = env.getTodoSharedMemoryForBackupData(outputLen);
		ByteBuffer output = sharedMem.getBuffer();
		output.put(data);
		// ByteBuffer.reset moves the position back to the buffer's mark, so the buffer handed back
		// by getBuffer must already carry a mark, or InvalidMarkException is thrown.
		output.reset();
		addTask(new BackupDataTask(backupHandler, fileTodo, sharedMem, sourceBlock, specialData));
	}

	// ------------------------------------
	// Add a task to the task list to be processed later
	// ------------------------------------
	private void addTask(Task task) {
		synchronized (tasks) {
			tasks.add(task);
			tasks.notify();
		}
	}

	// ------------------------------------
	// Remove and return next task from the task list
	// ------------------------------------
	private Task removeNextTask() {
		synchronized (tasks) {
			if (tasks.size() > 0) {
				tasks.notify();
				return tasks.removeFirst();
			}

			try {
				Stopwatch st = new Stopwatch();
				tasks.wait(5000);
				if (finest()) {
					log.finest("removeNextTask...waited(ms): " + st.stop() + ", " + tasks);
				}
			} catch (InterruptedException e) {
				Thread.interrupted();
			}

			return null;
		}
	}

	// ------------------------------------
	// Process next task from the task list
	// ------------------------------------
	private void processTask(Task task) throws IOException {
		boolean removeInProgressTodo = false;
		FileTodo todo = task.getFileTodo();

		try {
			statsMgr.setSendingFileTodo(todo);
			target.gatherRate();

			if (task instanceof BackupDataTask) {
				BackupDataTask dataTask = (BackupDataTask)task;
				IBackupHandler backupHandler = dataTask.getBackupHandler();
				backupHandler.processBackupDataTask(dataTask);

			} else {
				Manifest manifest = getManifest();

				if (task instanceof RemoveTask) {
					if (finer()) {
						log.finer(msg("Removing... " + task));
					}

					long timestamp = System.currentTimeMillis();
					FileId fileId = todo.getFileTodoIndex().getFileId();
					target.sendMessage(new RemoveBackupFileMessage(fileId, timestamp));
					manifest.removeBackupFile(fileId, timestamp, true);

				} else if (task instanceof FileVersionTask) {
					FileVersion fileVersion = ((FileVersionTask)task).getFileVersion();
					SecureFileVersion fileEntryVersion = new SecureFileVersion(fileVersion, bm.getCipher128());

					if (task instanceof SaveTask) {
						if (finer()) {
							log.finer(msg("Saving... " + task));
						}

						VersionData versionData = ((SaveTask)task).getVersionData();

						FileTodo fileTodo = task.getFileTodo();
						Version lastVersion = fileTodo.getLastVersion();
						// If the new checksum equals the last version's, only the metadata block
						// and modification time are sent and stored, and no new version is made; a
						// file with no last version always gets a full save.
						boolean sameContents = lastVersion != null? versionData.getSourceChecksum().equals
										(lastVersion.getSourceChecksum()): false;

						if (sameContents) {
							// File's contents unchanged, update metadata only.
							BackupFile backupFile = fileTodo.getFileTodoIndex().getBackupFile();
							FileId fileId = backupFile.getFileId();
							long metadataBlockNumber = versionData.getMetadataBlockNumber();
							long sourceLastModified = versionData.getSourceLastModified();

							target.sendMessage(new UpdateMetadataMessage(fileId, metadataBlockNumber, sourceLastModified));
							manifest.getFileManifest().updateMetadata(fileId, metadataBlockNumber, sourceLastModified);

							if (finer()) {
								log.finer("File's contents unchanged, only updated metadata, no new version. " +
												"backupFile=" + backupFile);
							}

						} else {
							boolean ok = true;

							if (fileVersion.isDirectory() && existsAsDirectory(lastVersion, manifest, fileVersion.getFileId())) {
								if (finer()) {
									log.finer("FMF Directory entry already exists...skipping! " + todo + ", " + this);
								}
								ok = false;
							}

							if (ok) {
								target.sendMessage(new SaveBackupFileMessage(fileEntryVersion, versionData));
								manifest.saveBackupFile(fileEntryVersion, versionData, target.getKeepBlockState());
							}
						}

					} else if (task instanceof DeleteTask) {
						if (finer()) {
							log.finer(msg("Deleting... " + task));
						}

						target.sendMessage(new DeleteBackupFileMessage(fileEntryVersion));
						manifest.deleteBackupFile(fileEntryVersion);

					} else {
						throw new Exception(msg("Unexpected file version task type! " + task));
					}

					// Sent after the save, delete or skipped directory save has been handled; data
					// and remove tasks send no such event.
					target.sendEvent(new FileBackupDoneEvent(target, fileVersion));

				} else {
					throw new Exception(msg("Unexpected task type! " + task));
				}

				todo.doneSending();
				removeInProgressTodo = true;
			}

		} catch (Throwable e) {
			try {
				removeInProgressTodo = handleException(task.getFileTodo(), e, false);
			} catch (RetryFileTodoException ignore) {
			} // intentionally ignored

		} finally {
			// Removing the retry entry here means a file that failed on an earlier run and now
			// succeeded no longer shows in getRetryFiles.
			if (removeInProgressTodo) {
				removeInProgressFileTodo(todo);
				retrySet.remove(todo);

				sendProgress();
			}
		}
	}

	private boolean existsAsDirectory(Version lastVersion, Manifest manifest, FileId fileId) throws IOException {
		if (lastVersion != null) {
			boolean directoryAndExists = lastVersion.isDirectory() && !lastVersion.isDeleted();
			return directoryAndExists;
		} else {
			SecureFileVersion sfv = manifest.getFileManifest().getSecureBackupFileVersion(fileId);
			if (sfv != null && sfv.isDirectory()) {
				return true;
			}
		}

		return false;
	}

	// ------------------------------------
	// Backup Data Notifications
	// ------------------------------------
	public void sendBackupData(FileTodo fileTodo, int numActualBytes, int numSourceBytes,
		BackupData backupData, boolean specialData) throws MessageException {

		if (!specialData) {
			statsMgr.sendBackupData(fileTodo, numActualBytes, numSourceBytes);
		}

		target.sendMessage(new SaveBackupDataMessage(backupData));

		sendProgress();
	}

	/**
	 * Counts source bytes already present in the backup, then gives sendProgress a chance to
	 * report.
	 */
	public void addExistingBlock(FileTodo fileTodo, long numSourceBytes) {
		statsMgr.addExistingBlock(fileTodo, numSourceBytes);

		sendProgress();
	}

	// ------------------------------------
	// Clean Up Save Queue
	// ------------------------------------
	private void closeHandlers() {
		if (todoBackupHandler != null) {
			todoBackupHandler.close();
			todoBackupHandler = null;
		}

		clearTasks();
	}

	/**
	 * Safe to call more than once; env is null after the first call until backupStarted creates a
	 * new one.
	 */
	private void closeEnv() {
		if (env != null) {
			env.close();
			env = null;
		}
	}

	private class RetrySet {
		private final Set<File> files = new TreeSet<File>();

		public synchronized void add(File file) {
			files.add(file);
		}

		public synchronized void remove(FileTodo todo) {
			if (files.size() > 0) {
				FileStat fs = todo.getFileStat();
				if (fs != null) {
					files.remove(fs.getFile());
				}
			}
		}

		public synchronized void clear() {
			files.clear();
		}

		public synchronized Collection<File> getFiles() {
			return new ArrayList<File>(files);
		}
	}

	// ------------------------------------
	// Debug Info
	// ------------------------------------
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("BackupQueue[");
		sb.append(target.getIdPair());
		sb.append(", running=").append(Bool.toChar(running));
		sb.append(", doneLoadingFiles=").append(Bool.toChar(doneLoadingFiles));
		sb.append(", doneLoadingTasks=").append(Bool.toChar(doneLoadingTasks));
		sb.append(", #todos=").append(statsMgr.getStats().getNumRemainingFilesToBackup());
		sb.append(", #tasks=").append(tasks.size());
		sb.append(", ").append(todoWorker);
		sb.append(", ").append(taskWorker);
		sb.append(", env=").append(env);
		sb.append(", fileTodoSet=").append(fileTodoSet);
		sb.append("]");
		return sb.toString();
	}

	// ------------------------------------
	// File Todo Processor
	// ------------------------------------
	private class TodoWorker extends AWorker {
		public TodoWorker() {
			super("BQTodoWkr-" + BackupQueue.this.target.getTargetId());
		}

		@Override
		public void start(boolean daemon) {
			logEnter("TodoWorker.start");
			super.start(daemon);
		}

		@Override
		public void stop() {
			logEnter("TodoWorker.stop");
			super.stop();
		}

		@Override
		protected void initialize() throws Exception {
			super.initialize();

			// Resets the cursor under the set's lock, so the first getNextFileTodo of a run passes
			// null.
			synchronized (ftsMonitor) {
				todoIndex = null;
			}

			backupStarted();
		}

		@Override
		protected void doWork() throws IOException {
			FileTodoIndex fileTodoIndex = getNextFileTodo();
			if (fileTodoIndex != null) {
				try {
					processTodo(new FileTodo(fileTodoIndex));

				} catch (SkipFileTodoException e) {
					;
				}

			} else {
				if (log.isLoggable(Level.FINER)) {
					log.finer(msg("No file todos"));
				}
			}
		}

		@Override
		protected boolean handleException(Throwable e) {
			handleWorkerException(this, e);
			return false;
		}

		/**
		 * Ends a wait in getNextFileTodo early; doneLoading and the stop path rely on this.
		 */
		@Override
		public void wakeup() {
			synchronized (ftsMonitor) {
				ftsMonitor.notifyAll();
			}
		}

		@Override
		protected void finish() throws Exception {
			logEnter("finish", "TodoWorker finishing...");

			synchronized (ftsMonitor) {
				todoIndex = null;
			}

			Stopwatch st = new Stopwatch();
			super.finish();
			backupStopped();

			// Wakes the task worker so it stops waiting on an empty list and sees the stop.
			taskWorker.wakeup();

			logExit("finish", "TodoWorker finished - time(ms)=" + st.stop());
		}
	}

	// ------------------------------------
	// Task Processor
	// ------------------------------------
	private class TaskWorker extends AWorker {
		public TaskWorker() {
			super("BQTaskWrk-" + BackupQueue.this.target.getTargetId());
		}

		@Override
		public void start(boolean daemon) {
			logEnter("TaskWorker.start");
			super.start(daemon);
		}

		@Override
		public void stop() {
			logEnter("TaskWorker.stop");
			super.stop();
		}

		@Override
		protected void doWork() throws Exception {
			Task task = removeNextTask();
			if (task != null) {
				BackupQueue.this.processTask(task);
			}

			// After a stop the completion check is skipped, so a stopped run is not reported as
			// completed.
			if (!super.isRunning()) {
				log.finer(msg("TaskWorker is no longer running...returning"));
				return;
			}

			if (BackupQueue.this.isBackupDone()) {
				backupCompleted();
			}
		}

		@Override
		protected boolean handleException(Throwable e) {
			handleWorkerException(this, e);
			return false;
		}

		/**
		 * Uses notify rather than notifyAll, the same as addTask, since the task worker is the
		 * thread waiting on tasks.
		 */
		@Override
		public void wakeup() {
			synchronized (tasks) {
				tasks.notify();
			}
		}

		/**
		 * Drops leftover tasks, closes the Manifest of the task thread, and notifies target so a
		 * startBackup waiting for the workers to stop can go on.
		 */
		@Override
		public void finish() throws Exception {
			logEnter("finish", "TaskWorker finishing...");

			super.finish();

			clearTasks();
			closeManifest();

			synchronized (target) {
				target.notifyAll();
			}

			logExit("finish", "TaskWorker finished");
		}
	}

	// ------------------------------------
	// Worker Exception Handling
	// ------------------------------------
	private void handleWorkerException(AWorker worker, Throwable e) {

		if (e instanceof OutOfMemoryError) {
			bm.sendEvent(new OutOfMemoryEvent(this, (OutOfMemoryError)e, "OutOfMemoryError in BackupQueue worker=" +
							worker));
		}

		String msg = msg("Caught unexpected exception...closing session! - worker=" + worker + ", " + e);
		log.log(Level.WARNING, msg, new DebugException(msg, e));
		closeFileTodoSet();
		target.closeSession();
	}

	// ------------------------------------
	// BackupWorker Callbacks
	// ------------------------------------
	private void backupStarted() {
		synchronized (target) {
			if (!target.isBackingUp()) {
				doneLoadingTasks = false;
				parentCache.clear();
				clearRetries();
				statsMgr.startBackupRun();
				lastCompletionRatio = 0;
				lastSendProgressTimestamp = System.currentTimeMillis();
				lastSendToAuthorityTimestamp = System.currentTimeMillis();
				target.backupStarted();

				env = new BackupHandlerEnv(target, target.getManifestMgr());

				sendInfo(new BackupStartedMessage());
			}
		}
	}

	private void backupStopped() {
		commitFileTodos();

		if (target.isUsingForBackup()) {
			// getManifest may open a Manifest only for this commit; closeManifest below closes it
			// again.
			FileManifest fmf = getManifest().getFileManifest();
			if (fmf != null) {
				fmf.commit();
			}
		}

		synchronized (target) {
			if (target.isBackingUp()) {
				statsMgr.stopBackupRun();
				target.backupStopped(stopReasonCode);
				sendInfo(new BackupStoppedMessage(stopReasonCode));
			}
			// Notifies even when no stop was reported, so anyone waiting on target, such as
			// startBackup, wakes.
			target.notifyAll();
		}

		parentCache.clear();
		closeManifest();
		closeHandlers();
		closeEnv();

		log.info("== BackupQueue's BackupWorker stopped.");
		SystemProperties.gc("End of backup", Level.INFO);
	}

	/**
	 * Reports completion once while the target is backing up, then always asks the target to stop
	 * the backup with NORMAL.
	 */
	private void backupCompleted() {
		synchronized (target) {
			if (target.isBackingUp()) {
				statsMgr.stopBackupRun();
				target.backupCompleted();
				sendInfo(new BackupCompletedMessage());
			}

			target.stopBackup(BackupStopCode.NORMAL);
		}
	}

	// ------------------------------------
	// Send To Listener/Authority
	// ------------------------------------
	private void sendInfo(IBackupMessage msg) {
		if (target.isConnected()) {
			try {
				target.sendMessage(msg);
			} catch (MessageException e) {
				log.warning(msg("Problem sending message...ignoring - msg=" + msg + ", e=" + e));
			}
		}
	}

	// ------------------------------------
	// Send Progress To Listener/Authority
	// ------------------------------------
	private void sendProgress() {
		long now = System.currentTimeMillis();
		// authority every 15 minutes
		boolean sendToAuthority = ((now - lastSendToAuthorityTimestamp) >= 900000L)? true : false;
		long sinceLast = now - lastSendProgressTimestamp;

		if (target.isHosted()) {
			// hosted: every 5 minutes
			if (sinceLast >= 300000L) {
				lastSendProgressTimestamp = now;
				target.sendBackupUsageStats(sendToAuthority, true);
				if (sendToAuthority) {
					lastSendToAuthorityTimestamp = now;
				}
			}
		} else {
			if (sinceLast >= 1000L) {
				BackupStats stats = statsMgr.getStats();
				double completionRatio = stats.getCompletionRatio(true);

				if (sinceLast >= 60000L || (completionRatio - lastCompletionRatio > 0.01d)) {
					lastSendProgressTimestamp = now;

					target.sendBackupUsageStats(sendToAuthority, true);
					lastCompletionRatio = completionRatio;
					if (sendToAuthority) {
						lastSendToAuthorityTimestamp = now;
					}
				}
			}
		}
	}

	// ------------------------------------
	// --- SaveControl ---
	// ------------------------------------
	public final class SaveControl implements IDeltaBlocksContext {
		private final FileTodo fileTodo;
		private final Duration readDuration;
		private final Duration deltaDuration;
		private final Duration compressDuration;
		private final Duration encryptDuration;

		public SaveControl(FileTodo fileTodo, BackupStats stats) {
			this.fileTodo = fileTodo;
			this.readDuration = stats.getReadDuration();
			this.deltaDuration = stats.getDeltaDuration();
			this.compressDuration = stats.getCompressDuration();
			this.encryptDuration = stats.getEncryptDuration();
		}

		public final Object getData() {
			return fileTodo;
		}

		public final void check() throws ControlException {
			if (!BackupQueue.this.isRunning()) {
				throw new QueueNotRunningException("BackupQueue not running when processing blocks! " + this);
			}
			BackupQueue.this.throttlerInstance.throttle();
		}

		public final Duration getReadDuration() {
			return readDuration;
		}

		public final Duration getDeltaDuration() {
			return deltaDuration;
		}

		public final Duration getCompressDuration() {
			return compressDuration;
		}

		public final Duration getEncryptDuration() {
			return encryptDuration;
		}
	}

	// ------------------------------------
	// --- RetryFileTodoException ---
	// ------------------------------------
	private class RetryFileTodoException extends Exception {
		private static final long serialVersionUID = -2570235801717670095L;
	}

	// ------------------------------------
	// --- KeepFileTodoException ---
	// ------------------------------------
	private class KeepFileTodoException extends Exception {
		private static final long serialVersionUID = -1143846245188719325L;
	}

	// ------------------------------------
	// --- SkipFileTodoException ---
	// ------------------------------------
	private class SkipFileTodoException extends Exception {
		private static final long serialVersionUID = -2393085757207816816L;
	}

	private class FileTodoSetMonitor {}

	// ------------------------------------
	// --- ParentCache ---
	// ------------------------------------
	private static final class ParentCache extends SizedMap<FileId, Boolean> {
		public ParentCache() {
			super(10000);
		}

		@Override
		public final void clear() {
			super.clear();
		}
	}

	// ------------------------------------
	// --- Logging Utility Functions ---
	// ------------------------------------
	private static boolean finer() {
		return log.isLoggable(Level.FINER);
	}

	private static boolean finest() {
		return log.isLoggable(Level.FINEST);
	}

	/**
	 * Prefixes "BQ:: " and appends the target's string form, so log lines from several targets can
	 * be told apart.
	 */
	private String msg(String msg) {
		return "BQ:: " + msg + "; " + target;
	}

	private void logEnter(String method) {
		if (finer()) {
			log.entering("BackupQueue", method, target);
		}
	}

	private void logEnter(String method, Object obj) {
		if (finer()) {
			log.entering("BackupQueue", method, obj + ", " + target);
		}
	}

	private void logExit(String method) {
		if (finer()) {
			log.exiting("BackupQueue", method, target);
		}
	}

	private void logExit(String method, Object obj) {
		if (finer()) {
			log.exiting("BackupQueue", method, obj + ", " + target);
		}
	}
}
