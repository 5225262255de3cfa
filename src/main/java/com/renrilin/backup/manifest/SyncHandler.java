/*
 * Synchronizes a backup manifest between the two ends of a backup pair by exchanging messages.
 * performNextStep walks four steps in a fixed order: transaction log, block manifest, backup
 * paths, then properties. Each step either finishes locally or sends a request and returns; the
 * matching receiveMessage overload on the other end handles that request. Work that may be slow is
 * enqueued on background queues, and its reply restarts the chain. All handlers share the
 * open/closed state and the sync timestamp, and confirmSync checks both so that messages from
 * another sync are dropped. A replace path streams the whole file manifest in resumable batches
 * and then runs the normal steps.
 */
package com.renrilin.backup.manifest;

import com.renrilin.backup.BackupEntity;
import com.renrilin.backup.BackupManager;
import com.renrilin.backup.BackupNotReadyCode;
import com.renrilin.backup.BackupPathsConfig;
import com.renrilin.backup.BackupSource;
import com.renrilin.backup.BackupTarget;
import com.renrilin.backup.SecurityKeyType;
import com.renrilin.backup.TargetBackupManager;
import com.renrilin.backup.event.backup.BackupStatsChangedEvent;
import com.renrilin.backup.event.backup.PrivateKeyChecksumFailedEvent;
import com.renrilin.backup.event.manifest.CorruptionDetectedEvent;
import com.renrilin.backup.event.manifest.RescanEvent;
import com.renrilin.backup.identity.BackupSourceIdentityProperties;
import com.renrilin.backup.manifest.maintenance.ArchiveMaintenanceJob;
import com.renrilin.backup.manifest.maintenance.ArchiveMaintenanceResource;
import com.renrilin.backup.manifest.transaction.BlockRemoved;
import com.renrilin.backup.manifest.transaction.CorruptionDetected;
import com.renrilin.backup.manifest.transaction.FileRemoved;
import com.renrilin.backup.manifest.transaction.FileTruncated;
import com.renrilin.backup.manifest.transaction.ITransaction;
import com.renrilin.backup.manifest.transaction.IVersionReductionTransaction;
import com.renrilin.backup.manifest.transaction.MissingParent;
import com.renrilin.backup.manifest.transaction.Transaction;
import com.renrilin.backup.manifest.transaction.VersionAdded;
import com.renrilin.backup.manifest.transaction.VersionReductionCompleted;
import com.renrilin.backup.manifest.transaction.VersionReductionPoint;
import com.renrilin.backup.manifest.transaction.VersionReductionStarted;
import com.renrilin.backup.manifest.transaction.VersionRemoved;
import com.renrilin.backup.message.manifest.sync.ABackupSyncMessage;
import com.renrilin.backup.message.manifest.sync.BackupFileHistoriesMessage;
import com.renrilin.backup.message.manifest.sync.BlockManifestDataMessage;
import com.renrilin.backup.message.manifest.sync.GetBackupFileHistoriesMessage;
import com.renrilin.backup.message.manifest.sync.GetBlockManifestMessage;
import com.renrilin.backup.message.manifest.sync.MissingParentMessage;
import com.renrilin.backup.message.manifest.sync.SyncBackupPathsMessage;
import com.renrilin.backup.message.manifest.sync.SyncManifestPropertiesMessage;
import com.renrilin.backup.message.manifest.sync.SyncTransactionLogMessage;
import com.renrilin.backup.message.manifest.sync.SyncTransactionLogResultMessage;
import com.renrilin.backup.queue.ABackupWork;
import com.renrilin.backup.retention.RetentionPolicy;
import com.renrilin.backup.save.BackupStats;
import com.renrilin.crypto.Blowfish128;
import com.renrilin.crypto.CryptoException;
import com.renrilin.crypto.MD5Value;
import com.renrilin.exception.DebugException;
import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.io.CompressUtility;
import com.renrilin.io.Control;
import com.renrilin.io.ControlException;
import com.renrilin.io.IOIterator;
import com.renrilin.io.path.FileId;
import com.renrilin.io.path.PathSet;
import com.renrilin.io.path.SecurePathSet;
import com.renrilin.io.path.SecurePathSetBuilder;
import com.renrilin.lang.ThreadUtils;
import com.renrilin.logging.Format42;
import com.renrilin.messaging.IMessage;
import com.renrilin.messaging.MessageException;
import com.renrilin.queue.BackgroundWorkQueue;
import com.renrilin.utils.ByteArray;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.MathUtils;
import com.renrilin.utils.SizedMap;
import com.renrilin.utils.Stopwatch;
import com.renrilin.utils.SystemProperties;
import com.renrilin.utils.Throttler;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

//----------------------------------------------------------------------------
//----------------------------------------------------------------------------
/**
 * A state machine that manages the synchronization of the source and target
 * manifests. This is also responsible for the replace manifest case where the
 * client purges the manifest and needs to perform a FULL sync of the FMF.
 */
public class SyncHandler {
	private static final Logger log = Logger.getLogger(SyncHandler.class.getName());

	/**
	 * Default byte budget for one batch message, 131072 bytes. Divided by the 34-byte block record
	 * size it gives 3855 records per block batch. Divided by the 53-byte transaction figure it
	 * gives 2473 transactions per rollback batch.
	 */
	private static final int REPLACE_MSG_SIZE = 128 * 1024;
	private final BackupEntity backupEntity;
	/**
	 * Log prefix. It starts with "BT-" for a BackupTarget entity and "BS-" otherwise, followed by
	 * the entity's id pair. Every message built by msg carries it.
	 */
	private final String idPair;

	/** Client can only handle one sync at a time. */
	private boolean txValid;
	/**
	 * The four flags record which sync steps are already done on this side. performNextStep runs
	 * the first step whose flag is false, in the order tx, bmf, paths, props. When all four are
	 * true it revalidates and closes. open sets them from the caller; replaceManifest and
	 * performGetBackupFileHistories clear them all.
	 */
	private boolean bmfValid;
	private boolean propsValid;
	private boolean pathsValid;

	/** This is used as an ID and start time for replace manifest requests. */
	private long timestamp;
	/**
	 * Starts true, so a handler that was never opened rejects every message. SyncControl.check
	 * reads this flag from worker threads to abort loops once close has run.
	 */
	private boolean closed = true;

	/**
	 * Taken from the entity at construction. SyncControl.throttle uses it, so every control.check
	 * call in a loop can also slow that loop down.
	 */
	private final Throttler.ThrottlerInstance throttlerInstance;
	private final SyncControl control;
	/**
	 * Created lazily with a size of 10000 and shared by every reduce job built during one sync.
	 * close clears it so entries do not carry over into the next sync.
	 */
	private SizedMap<FileId, String> securePathCache;

	/**
	 * Must be set before the block manifest step runs. A value of -1 or lower makes
	 * syncBlockManifest clear the local block manifest instead of truncating it, whenever the
	 * local last block number is higher.
	 */
	private long serverLastBlockNum;

	/**
	 * Byte budget for block batches, rollback batches and file-history batches. setReplaceMsgSize
	 * can change it.
	 */
	private int replaceMsgSize = REPLACE_MSG_SIZE;

	/**
	 * Exists only between open and close, and only when the entity reports isBackupTarget.
	 * Transaction-log result batches are applied through it; a result that arrives without it is
	 * treated as an error.
	 */
	private BackgroundWorkQueue clientWorkQueue;

	//------------------------------------------------------------------------
	//------------------------------------------------------------------------
	public SyncHandler(BackupEntity backupEntity) {
		this.backupEntity = backupEntity;
		// For example, a BackupTarget whose id pair is "7-9" gets the prefix "BT-7-9".
		idPair = (backupEntity instanceof BackupTarget ? "BT-" : "BS-") + backupEntity.getIdPair();
		this.throttlerInstance = backupEntity.getThrottlerInstance();
		control = new SyncControl();
		log.finer("SyncHandler: Constructed. " + idPair);
	}

	//------------------------------------------------------------------------
	//------------------------------------------------------------------------
	private ManifestManager mgr() {
		// The manager is fetched from the entity on every call and never cached, so it always
		// reflects whatever the entity currently holds.
		return backupEntity.getManifestMgr();
	}

	//------------------------------------------------------------------------
	//------------------------------------------------------------------------
	private BackupClientProperties getClientProps() throws IOException {
		return mgr().getClientProperties();
	}

	//------------------------------------------------------------------------
	//------------------------------------------------------------------------
	public void setReplaceMsgSize(int replaceMsgSize) {
		// Changes the batch sizes for every later batch, both on the sending side and in the
		// rollback batch count.
		this.replaceMsgSize = replaceMsgSize;
	}

	//------------------------------------------------------------------------
	//------------------------------------------------------------------------
	private Manifest openAndConfirmManifest() {
		// On failure this reports MANIFEST_NOT_INITIALIZED, closes the handler and returns null.
		// Every caller must skip its work on null. Every caller that gets a manifest closes it
		// again with closeManifest in a finally block.
		Manifest manifest = mgr().openManifest();
		if (manifest == null) {
			log.info(msg("Manifest NOT initialized during sync, sending NOT READY and closing sync."));
			backupEntity.backupNotReady(BackupNotReadyCode.MANIFEST_NOT_INITIALIZED);
			close();
		}
		return manifest;
	}

	//------------------------------------------------------------------------
	//------------------------------------------------------------------------
	public synchronized void close() {
		// Safe to call repeatedly: only the first call after open closes and drops the worker
		// queue and then pauses 100 ms. The path cache is cleared on every call.
		if (!closed) {
			closed = true;
			if (clientWorkQueue != null) {
				clientWorkQueue.close();
				clientWorkQueue = null;
				ThreadUtils.delay(100);
			}
			log.fine(msg("SyncHandler CLOSED"));
		}
		if (securePathCache != null)
			securePathCache.clear();
	}

	//------------------------------------------------------------------------
	//------------------------------------------------------------------------
	private SizedMap<FileId, String> getCache() {
		// Lazily builds the cache so that syncs without version reduction never allocate it.
		if (securePathCache == null)
			securePathCache = new SizedMap<FileId, String>(10000);
		return securePathCache;
	}

	//----------------------------------------------------------------------------
	//----------------------------------------------------------------------------
	/**
	 * Call this method with flags set to false to cause a re-validation of the
	 * entire archive. Sync handler can only handler sync at a time so check the
	 * sync timestamp before starting any sync operations.
	 * 
	 * @param txValid
	 *            true indiciates that the state of the transaction log on the
	 *            side the caller is running is valid.
	 * @param bmfValid
	 *            true indiciates that the state of the block manifest on the
	 *            side the caller is running is valid.
	 */
	public synchronized void open(long syncTimestamp, boolean txValid, boolean bmfValid, boolean propsValid,
			boolean pathsValid) throws IOException {
		// closed is cleared first, so any message that arrives after this point and carries the
		// new timestamp is accepted. The worker queue is named after the timestamp and is created
		// only for target entities.
		closed = false;
		this.timestamp = syncTimestamp;
		this.txValid = txValid;
		this.bmfValid = bmfValid;
		this.propsValid = propsValid;
		this.pathsValid = pathsValid;
		backupEntity.setValidateTime();
		if (backupEntity.isBackupTarget())
			clientWorkQueue = new BackgroundWorkQueue("Sync-" + timestamp, 1);
		log.fine(msg("SyncHandler: OPENED."));
	}

	//------------------------------------------------------------------------
	//------------------------------------------------------------------------
	private boolean confirmMessage(ABackupSyncMessage message) {
		// Uses the message's simple class name only as the label for the log line when the message
		// is rejected.
		return confirmSync(message.getClass().getSimpleName(), message.getSyncTimestamp());
	}

	//------------------------------------------------------------------------
	//------------------------------------------------------------------------
	private boolean confirmSync(String msg, long syncTimestamp) {
		// Returns false for two reasons: the handler is closed, or the timestamp differs from the
		// current sync. For example, after open(2000) a message stamped 1000 is logged as a
		// mismatch and dropped. Background work re-checks with this method because the handler may
		// have been closed or reopened while the work waited in its queue.
		if (closed) {
			log.info(msg("SyncHandler CLOSED while receiving " + msg));
			return false;
		}

		if (syncTimestamp != timestamp) {
			log.warning(msg("Sync timestamp DOES NOT MATCH current sync! syncTimestamp=" + syncTimestamp + ", " + msg));
			return false;
		}
		return true;
	}

	//------------------------------------------------------------------------
	//------------------------------------------------------------------------
	public void setServerLastBlockNum(long serverLastBlockNum) {
		// Read only by syncBlockManifest, so it must be set before that step runs.
		this.serverLastBlockNum = serverLastBlockNum;
	}

	//------------------------------------------------------------------------
	//------------------------------------------------------------------------
	private void revalidate() {
		// Closes first, so anything still in flight for this sync is rejected. Then it asks the
		// target to revalidate the manifest. The cast requires the entity to be a BackupTarget.
		close();
		((BackupTarget) backupEntity).revalidateManifest();
	}

	//------------------------------------------------------------------------
	// Initiated by target.
	//------------------------------------------------------------------------
	public void syncManifest() throws IOException, MessageException {
		// Starts or continues the step chain from the current flags.
		performNextStep();
	}

	//------------------------------------------------------------------------
	//------------------------------------------------------------------------
	private void performNextStep() throws IOException, MessageException {
		// Steps that finish locally set their flag and call back into this method. Steps that need
		// the other end send a request and return, and the chain resumes when the reply handler
		// calls this method again. Example: open(ts, true, false, true, true) runs only the block
		// manifest step and then revalidate.
		backupEntity.setValidateTime();
		if (!txValid) {
			log.finer(msg("syncManifest: calling syncTransactionLog..."));
			syncTransactionLog();
		} else if (!bmfValid) {
			log.finer(msg("syncManifest: calling syncBlockManifest - serverLastBlockNum=" + serverLastBlockNum));
			syncBlockManifest();// can throw message exception
		} else if (!pathsValid) {
			log.finer(msg("syncManifest: calling syncBackupPaths..."));
			syncBackupPaths();
		} else if (!propsValid) {
			log.finer(msg("syncManifest: calling syncProperties..."));
			syncProperties();// can throw message exception
		} else {
			revalidate();
		}
	}

	//------------------------------------------------------------------------
	//------------------------------------------------------------------------
	private void sendMessage(IMessage message) throws MessageException {
		// After close, messages are dropped with only a log line. Code that keeps running after an
		// error therefore cannot send anything further for this sync.
		if (closed) {
			log.info(msg("SyncHandler is CLOSED sending message=" + message));
			return;
		}
		backupEntity.setValidateTime();
		backupEntity.sendMessage(message);
	}

	//------------------------------------------------------------------------
	// Server gets GetBlockManifestMessage. Done on CLIENT SIDE.
	//------------------------------------------------------------------------
	private void syncBlockManifest() throws IOException, MessageException {
		// Compares the local last block number with serverLastBlockNum. If local is ahead, it
		// truncates after the server's number, or clears everything when that number is below 0.
		// If local is behind, it requests records from the other end. If they are equal, the step
		// is already done.
		backupEntity.setValidateTime();
		Manifest manifest = openAndConfirmManifest();
		if (manifest != null) {
			try {
				ISourceBlockManifest bmf = manifest.getSourceBlockManifest();
				bmf.resetBlockNumber();// Need this to track progress
				long sourceLastBlockNum = bmf.getLastBlockNum();
				// Example: local last 120 and server last 100 truncates after block 100. Local
				// last 120 and server last -1 clears the block manifest.
				if (sourceLastBlockNum > serverLastBlockNum) {
					if (serverLastBlockNum > -1) {
						log.info(msg("syncBlockManifest: Truncating source bmf to serverLastBlockNum="
								+ serverLastBlockNum));
						bmf.truncateAfterBlockNumber(serverLastBlockNum);
					} else {
						log.info(msg("syncBlockManifest: Clearing source bmf! - serverLastBlockNum="
								+ serverLastBlockNum));
						bmf.clear();
						// Clears the stored resume point, so a later transfer starts from record 0
						// rather than from an offset in data that is now gone.
						getClientProps().setBmfRecordNumber(0).store();
					}
					bmfValid = true;
					performNextStep();
				} else if (sourceLastBlockNum < serverLastBlockNum) {
					// Example: a stored resume point of 3855 with 4000 local records resumes at
					// 3855. A stored point of 5000 with only 4000 local records is inconsistent,
					// so the code falls back to 0 and starts over.
					long bmfRecordNumber = getClientProps().getBmfRecordNumber();
					if (bmfRecordNumber > 0) {
						long numRecords = bmf.getNumRecords();
						if (bmfRecordNumber <= numRecords) {
							log.info(msg("syncBlockManifest: RESUME Replacing source bmf! - bmfRecordNumber="
									+ bmfRecordNumber + ", serverLastBlockNum=" + serverLastBlockNum + ", " + bmf));
						} else {
							log.warning(msg("syncBlockManifest: Resume point found but INCORRECT numRecords! - bmfRecordNumber="
									+ bmfRecordNumber + ", serverLastBlockNum=" + serverLastBlockNum + ", " + bmf));
							bmfRecordNumber = 0;
						}
					}
					// The local data is cleared only for a fresh transfer. A resumed transfer
					// keeps the records it has already appended, and the receiver skips any block
					// numbers it already holds.
					if (bmfRecordNumber == 0) {
						bmf.clear();
						getClientProps().setBmfRecordNumber(0).store();
						log.info(msg("syncBlockManifest: REPLACING source bmf! - serverLastBlockNum="
								+ serverLastBlockNum + ", " + bmf));
					}
					// bmfValid stays false here. It is set only when the final data message
					// arrives in receiveMessage(BlockManifestDataMessage).
					sendMessage(new GetBlockManifestMessage(timestamp, bmfRecordNumber));
				} else {
					log.info(msg("syncBlockManifest: LAST BLOCK NUMS MATCH! - serverLastBlockNum=" + serverLastBlockNum));
					bmfValid = true;
					performNextStep();
				}
			} finally {
				mgr().closeManifest(manifest); // will flush tl
			}
		}
	}

	//------------------------------------------------------------------------
	// Done on TARGET side.
	//------------------------------------------------------------------------
	public void receiveMessage(final GetBlockManifestMessage message) {
		// Hands the request to the replace work queue so the possibly long transfer runs off the
		// messaging thread. The message's timestamp is captured so the work can confirm the sync
		// again when it actually runs.
		if (!confirmMessage(message))
			return;
		backupEntity.setValidateTime();
		final long recordNumber = message.getRecordNumber();
		ABackupWork work = new ABackupWork("GetBlockManifest", backupEntity) {
			public void performWork() {
				performGetBlockManifest(message.getSyncTimestamp(), recordNumber);
			}
		};
		backupEntity.getBackupManager().enqueueReplaceWork(work);
	}

	//------------------------------------------------------------------------
	//------------------------------------------------------------------------
	private void performGetBlockManifest(long syncTimestamp, long recordNumber) {
		// Site-local mode is switched on only for the duration of the transfer, and reset only if
		// it was actually switched on. A stop through SyncControl is just logged; any other
		// failure closes the entity and checks the manifest.
		if (!confirmSync("performGetBlockManifest", syncTimestamp))
			return;
		try {
			backupEntity.setValidateTime();
			boolean siteLocal = setSiteLocalIfAppropriate();
			try {
				sendBlockManifest(recordNumber);
			} finally {
				if (siteLocal)
					resetSiteLocalIfAppropriate();
			}
		} catch (SyncStoppedException e) {
			log.info(msg("SyncStoppedException while sending block manifest."));
		} catch (Throwable e) {
			logAndCloseWithManifestCheck("Exception receiving get block manifest!", e);
		}
	}

	//------------------------------------------------------------------------
	//------------------------------------------------------------------------
	private boolean setSiteLocalIfAppropriate() {
		// Does nothing and returns false for hosted destinations or while a remote restore is in
		// progress. Otherwise it applies the entity's own site-local flag and returns it, so the
		// caller knows whether to reset it afterwards.
		TargetBackupManager backupManager = backupEntity.getBackupManager();
		if (backupManager.isHostedDestination() || backupManager.isRemoteRestoreInProgress())
			return false;
		boolean siteLocal = backupEntity.isSiteLocal();
		backupManager.setCurrentBackupEntitySiteLocal(siteLocal, "Sync started for " + backupEntity);
		return siteLocal;
	}

	//------------------------------------------------------------------------
	//------------------------------------------------------------------------
	private void resetSiteLocalIfAppropriate() {
		// Resets only while the sync is still open.
		if (!closed) {
			TargetBackupManager backupManager = backupEntity.getBackupManager();
			if (backupManager.isHostedDestination() || backupManager.isRemoteRestoreInProgress())
				return;
			backupManager.setCurrentBackupEntitySiteLocal(false, "Sync done for " + backupEntity);
		}
	}

	//------------------------------------------------------------------------
	// Done on TARGET side.
	//------------------------------------------------------------------------
	private void sendBlockManifest(long resumeRecordNumber) throws IOException, MessageException {
		// Pages the block archive out in slices of replaceMsgSize / 34 records, starting at the
		// resume record. Each slice goes out as a BlockManifestDataMessage carrying the archive's
		// last block number, the absolute first record number and the total record count.
		backupEntity.setValidateTime();
		Manifest manifest = openAndConfirmManifest();
		if (manifest != null) {
			try {
				Stopwatch st = new Stopwatch();
				DecimalFormat per = new DecimalFormat("0.0%");
				log.info(msg("Sending block manifest...resumeRecordNumber=" + resumeRecordNumber));
				IBlockArchive blockArchive = manifest.getBlockArchive();

				blockArchive.resetBlockNumber();// Need this to track progress

				// Pointer verification runs only on a fresh transfer and only for a
				// MultiBlockArchive. It gets the sync control, so closing the handler can stop it.
				if (resumeRecordNumber == 0 && blockArchive instanceof MultiBlockArchive) {
					((MultiBlockArchive) blockArchive).verifyPointers(control);
				}

				long lastBlockNum = blockArchive.getLastBlockNum();
				long totalNumRecords = blockArchive.getNumRecords();

				long start = 0;
				if (resumeRecordNumber > 0)
					start = resumeRecordNumber;

				// each source block record is 34 bytes
				int num = replaceMsgSize / 34;
				// control.check runs once per batch, so close stops the transfer between messages.
				// It also throttles the send rate.
				while (start < totalNumRecords) {
					control.check();
					// The final slice is shortened to what remains. Example: 10000 records at 3855
					// per slice gives slices starting at 0, 3855 and 7710, and the last one holds
					// 2290 records.
					if (start + num > totalNumRecords)
						num = (int) (totalNumRecords - start);

					// Captured before start advances, because the receiver needs the absolute
					// number of the slice's first record. It uses that number both to confirm
					// blocks and to compute its resume point.
					long firstRecordNum = start;
					byte[] data = blockArchive.getSourceBlocks(start, num);
					start += num;

					// The slice that reaches the total is marked done, which tells the receiver to
					// finish the block manifest step.
					boolean done = (start >= totalNumRecords);
					log.info(msg("Sending batch of blocks - first=" + firstRecordNum + ", total=" + totalNumRecords
							+ " (" + per.format(MathUtils.getRatio(firstRecordNum, totalNumRecords)) + "), data.length="
							+ data.length + ", done=" + done + ", " + backupEntity.getSession()));
					sendMessage(new BlockManifestDataMessage(timestamp, data, lastBlockNum, done, firstRecordNum,
							totalNumRecords));
					if (done)
						break;
				}

				// Handle case where there are no records.
				if (totalNumRecords == 0)
					sendMessage(new BlockManifestDataMessage(timestamp, new byte[0], lastBlockNum, true, 0, 0));

				log.info(msg("DONE sending block manifest - time(ms)=" + st.stop() + ", totalNumRecords="
						+ totalNumRecords + ", lastBlockNum=" + lastBlockNum));
			} catch (SyncStoppedException e) {
				log.info(msg("sendBlockManifest: STOPPED"));
			} catch (BlockManifestRuntimeException e) {
				log.warning(msg("sendBlockManifest(): BlockManifestRuntimeException! "
						+ "Sending maintenance required and enqueueing! " + e));
				maintain();// CANNOT do anything beyond this - we're in a background thread!!
			} finally {
				mgr().closeManifest(manifest); // will flush tl
			}
		}
	}

	//------------------------------------------------------------------------
	//------------------------------------------------------------------------
	private void sendMaintenanceRequired() {
		// Asks the entity, as a BackupTarget, to run archive maintenance with the flag set to
		// true.
		BackupTarget target = ((BackupTarget) backupEntity);
		target.maintainArchive(true);
	}

	//------------------------------------------------------------------------
	//------------------------------------------------------------------------
	private void maintain() {
		// Marks the entity not ready with MANIFEST_MAINTENANCE before maintenance is enqueued, so
		// no backup proceeds against the archive in the meantime.
		BackupSource source = (BackupSource) backupEntity;
		source.backupNotReady(BackupNotReadyCode.MANIFEST_MAINTENANCE);
		source.maintainArchive(true);// will enqueue maintenance work
	}

	//----------------------------------------------------------------------------
	// Done on SOURCE side.
	//----------------------------------------------------------------------------
	public void receiveMessage(BlockManifestDataMessage message) throws Exception {
		// Appends one slice of block records to the local block manifest. It publishes progress
		// stats and stores a resume point after each slice. On the final slice it reconciles the
		// last block number and moves on to the next step.
		if (!confirmMessage(message))
			return;
		backupEntity.setValidateTime();
		Manifest manifest = openAndConfirmManifest();
		if (manifest != null) {
			try {
				byte[] blockData = message.getData();
				boolean done = message.isDone();
				long firstRecordNum = message.getFirstRecordNum();
				long totalNumRecords = message.getTotalNumberRecords();

				// Validate data; each source block record is 34 bytes.
				if (blockData.length % 34 != 0)
					throw new DebugRuntimeException(msg("UNEXPECTED block data length=" + blockData.length));

				// Example: a full default slice of 3855 records arrives as 131070 bytes, and
				// 131070 % 34 == 0.
				int numRecords = blockData.length / 34;

				BackupStats.SyncProgressStats progress = new BackupStats.SyncProgressStats(false, firstRecordNum,
						totalNumRecords);
				log.info(msg("BlockManifestDataMessage: Accepting block manifest - done=" + done + ", numInMsg="
						+ numRecords + ", progress=" + progress));
				backupEntity.getStats().setSyncProgressStats(progress);
				backupEntity.sendEvent(new BackupStatsChangedEvent(backupEntity));

				ISourceBlockManifest bmf = manifest.getSourceBlockManifest();
				File path = bmf.getPath();
				long lastBlockNum = bmf.getLastBlockNum();

				// ByteBuffer.wrap starts at position 0, and each decode advances the position by
				// exactly 34 bytes, so iteration i reads record i of the slice.
				ByteBuffer buffer = ByteBuffer.wrap(blockData);
				for (int i = 0; i < numRecords; ++i) {
					SourceBlock block = getSourceBlockFromByteBuffer(buffer);

					long blockNumber = block.getBlockNumber();
					// Only block numbers above the current local last block are appended. Records
					// already held from an interrupted transfer are therefore skipped rather than
					// duplicated. Removed blocks are stored as bare removed markers and are not
					// confirmed.
					if (blockNumber > -1 && blockNumber > lastBlockNum) {
						if (block.isRemoved()) {
							bmf.addExistingBlockRecord(SourceBlock.newRemovedBlock(blockNumber));
						} else {
							try {
								// Confirmation gets the record's absolute position in the other
								// end's archive, not its index within this slice.
								long recordNum = firstRecordNum + i;
								BlockConfirmation.confirmBlock(block, recordNum, path);
								bmf.addExistingBlockRecord(block);
							} catch (BlockConfirmation.BadBlock e) {
								log.warning("BadBlock! Ignoring. " + block + ", " + e + ", " + path);
							}
						}
					}
					if (i % 100 == 0)// use modulo 100 to avoid calling too often
						control.check();
				}

				if (done) {
					bmfValid = true;// Set before call to performNextStep - ensures
													// always set to true (avoid validation loop)

					try {
						// Validate and force the replace - create missing entries -
						// i.e. if this sync has no blocks we'd be screwed (maybe
						// nothing had been backed up at the time of this sync)
						long otherLastBlockNumber = message.getLastBlockNumber();
						confirmBlockManifestReplacement(bmf, otherLastBlockNumber);
						bmf.reset();
					} finally {
						getClientProps().setBmfRecordNumber(0).store();
					}
					log.info(msg("BlockManifestDataMessage: After replace of BMF. " + bmf));
					if (finest()) {
						log.finest(msg("BlockManifestDataMessage: Dumping source bmf *after*"));
						bmf.dumpBMF(dumpName(".after.csv"));
					}
					performNextStep();
				} else {
					// Example: a slice starting at record 3855 holding 3855 records stores 7710 as
					// the resume point. The next request then begins there.
					long endRecordNumber = firstRecordNum + numRecords;
					getClientProps().setBmfRecordNumber(endRecordNumber).store();
				}
			} catch (SyncStoppedException e) {
				log.info(msg("BlockManifestDataMessage: STOPPED"));
			} catch (BlockManifestRuntimeException e) {
				// Requests archive maintenance, discards the remaining local transactions and
				// closes, instead of leaving a partly replaced block manifest to continue syncing.
				sendMaintenanceRequired();
				manifest.getTxLog().clear();// clear remaining txs
				logAndClose(
						msg("BlockManifestDataMessage: BlockManifestRuntimeException "
								+ "receiving block manifest data! TxLog cleared and required maintenance requested. "
								+ e), e);
			} catch (Throwable e) {
				logAndClose("Exception receiving block manifest data!", e);
			} finally {
				mgr().closeManifest(manifest); // will flush tl
			}
		}
	}

	//------------------------------------------------------------------------
	// Force block manifest replacement by adding blocks as necessary to get to
	// last block number from incoming block records. This is so blocks can be
	// removed.
	//------------------------------------------------------------------------
	private void confirmBlockManifestReplacement(IBlockManifest bmf, long otherLastBlockNumber) throws IOException {
		// When the other end reported a last block number of 0 or more that differs from the local
		// one, this appends a removed-block record with the other end's number. Example: other 100
		// and local 97 appends a removed record for block 100. It also logs how many blocks a
		// MultiSourceBlockManifest skipped.
		if (otherLastBlockNumber > -1) {
			long thisLastBlockNumber = bmf.getLastBlockNum();
			if (otherLastBlockNumber != thisLastBlockNumber) {
				DebugException d = new DebugException(msg("Last block nums DO NOT MATCH, add existing blocks to get to other last block number!" +
						" otherLastBlockNumber=" + otherLastBlockNumber +
						", thisLastBlockNumber=" + thisLastBlockNumber
				));
				log.log(Level.WARNING, d.getMessage(), d);

				SourceBlock lastBlock = SourceBlock.newRemovedBlock(otherLastBlockNumber);
				bmf.addExistingBlockRecord(lastBlock);
			}
		}

		if (bmf instanceof MultiSourceBlockManifest) {
			long numSkipped = ((MultiSourceBlockManifest) bmf).getNumSkipped();
			if (numSkipped > 0) {
				DebugException d = new DebugException(msg("Blocks SKIPPED during sync!" + " numSkipped=" + numSkipped));
				log.log(Level.WARNING, d.getMessage(), d);
			}
		}
	}

	//------------------------------------------------------------------------
	//------------------------------------------------------------------------
	private static final SourceBlock getSourceBlockFromByteBuffer(ByteBuffer record) {
		// Decodes one 34-byte record in big-endian order: 8-byte block number, 4-byte length,
		// 4-byte weak checksum, 16-byte MD5, then one state byte and one type byte. Both ends must
		// use this exact layout.
		long blockNumber = record.getLong();
		int sourceLen = record.getInt();
		int sourceWeak = record.getInt();
		byte[] sourceMD5 = new byte[16];
		record.get(sourceMD5);
		byte state = record.get();
		byte type = record.get();
		return new SourceBlock(blockNumber, sourceLen, sourceWeak, new MD5Value(sourceMD5), state, type);
	}

	//------------------------------------------------------------------------
	// Initiated by source.
	//------------------------------------------------------------------------
	private void syncProperties() throws IOException, MessageException {
		// Sends this side's identity properties for the target id. It marks the step valid at once
		// without waiting for a reply, so the chain moves straight on, and with every flag true
		// that means revalidate.
		backupEntity.setValidateTime();
		BackupSourceIdentityProperties props = backupEntity.getBackupManager().getBackupSourceIdentityProperties(
				backupEntity.getTargetId());
		log.fine(msg("syncProperties: Sending props=" + props));
		sendMessage(new SyncManifestPropertiesMessage(timestamp, props));
		propsValid = true;
		performNextStep();
	}

	//------------------------------------------------------------------------
	// Done on TARGET side.
	//------------------------------------------------------------------------
	public void receiveMessage(final SyncManifestPropertiesMessage message) {
		if (!confirmMessage(message))
			return;
		// The manifest is opened only to confirm that it exists. It is closed right after the
		// stored private key checksum is read, and before validation, which may soft-delete the
		// archive.
		final Manifest manifest = openAndConfirmManifest();
		if (manifest != null) {
			final BackupSourceIdentityProperties srcProps = message.getProperties();
			MD5Value serverPrivateKeyChecksum = null;
			try {
				try {
					BackupServerProperties sp = mgr().getServerProperties();
					serverPrivateKeyChecksum = sp.getPrivateKeyChecksum();
				} finally {
					mgr().closeManifest(manifest);
				}

				// The received properties are stored only when validation returns true. After a
				// checksum mismatch, the local properties are left unchanged.
				final boolean ok = validatePrivateKey(srcProps, serverPrivateKeyChecksum);
				if (ok) {
					BackupServerProperties sp = mgr().getServerProperties();
					sp.setFromBackupSourceIdentityProperties(srcProps).store();
				}
			} catch (Throwable e) {
				logAndCloseWithManifestCheck("SyncProperties: Exception " + "receiving sync properties on target side!", e);
			}
		}
	}

	//------------------------------------------------------------------------
	//------------------------------------------------------------------------
	private boolean validatePrivateKey(BackupSourceIdentityProperties srcProps, MD5Value serverPrivateKeyChecksum) {
		// Validation is skipped when either end has no checksum, and matching checksums pass. A
		// mismatch soft-deletes the archive with OLDKEY, raises PrivateKeyChecksumFailedEvent and
		// returns false. It is logged at INFO for a custom key and at WARNING otherwise. Any
		// exception closes the entity and returns true.
		try {
			if (serverPrivateKeyChecksum == null) {
				log.info(msg("SyncProperties: Missing *server* private key checksum, skipping validation. "
						+ "srcProps=" + srcProps));
				return true;
			}
			
			MD5Value clientPrivateKeyChecksum = srcProps.getPrivateKeyChecksum();
			if (clientPrivateKeyChecksum == null) {
				log.info(msg("SyncProperties: Missing *client* private key checksum, skipping validation. "
						+ "srcProps=" + srcProps));
				return true;
			}
			
			boolean match = clientPrivateKeyChecksum.equals(serverPrivateKeyChecksum);
			if (match) {
				log.info(msg("SyncProperties: private key checksums *MATCH*. " + "srcProps="
						+ srcProps + ", serverPrivateKeyChecksum="
						+ serverPrivateKeyChecksum));
				return true;
			}

			SecurityKeyType keyType = srcProps.getSecurityKeyType();
			boolean customKey = keyType.equals(SecurityKeyType.CustomKey);
			Level lvl = customKey ? Level.INFO : Level.WARNING;
			log.log(lvl, msg("SyncProperties: private key checksums " + "*DON'T MATCH*! Soft deleting archive! keyType="
					+ keyType + ", srcProps=" + srcProps + ", serverPrivateKeyChecksum=" + serverPrivateKeyChecksum));

			mgr().delete(SoftDeleteCode.OLDKEY);
			
			String manifestPath = mgr().getManifestPath();
			backupEntity.sendEvent(new PrivateKeyChecksumFailedEvent(backupEntity, manifestPath));
			return false;
		} catch (Throwable e) {
			logAndCloseWithManifestCheck("SyncProperties: Exception receiving sync properties on target side!", e);
		}
		return true;
	}

	//------------------------------------------------------------------------
	// Done on SOURCE side.
	//------------------------------------------------------------------------
	private void syncTransactionLog() throws IOException, MessageException {
		// Sends the checksum of the last local transaction so the other end can find the common
		// point in its own log. An empty log cannot be matched, so it revalidates instead.
		backupEntity.setValidateTime();
		Manifest manifest = openAndConfirmManifest();
		if (manifest != null) {
			try {
				ITransaction lastTx = manifest.getTxLog().getLastTransaction();

				if (fine())
					log.fine(msg("syncTransactionLog: Sending last tx=" + lastTx));
				if (lastTx != null) {
					sendMessage(new SyncTransactionLogMessage(timestamp, lastTx.getTxChecksum()));

				} else {
					// MUST REVALIDATE!!
					log.warning(msg("NULL last tx found, unexpected.  Re-validate!"));
					revalidate();
				}
			} finally {
				mgr().closeManifest(manifest);
			}
		}
	}

	//------------------------------------------------------------------------
	// Done on TARGET side.
	//------------------------------------------------------------------------
	public void receiveMessage(final SyncTransactionLogMessage message) {
		// Queued as backup work with priority 100 rather than as replace work. The timestamp is
		// captured so the queued work can re-check the sync.
		if (!confirmMessage(message))
			return;
		backupEntity.setValidateTime();
		final MD5Value lastSourceTxChecksum = message.getLastTxChecksum();
		ABackupWork work = new ABackupWork("SyncTransactionLogOnTarget", backupEntity) {
			@Override
			public int getPriority() {
				return 100;
			}

			public void performWork() {
				performSyncTransactionLogOnTarget(message.getSyncTimestamp(), lastSourceTxChecksum);
			}
		};
		backupEntity.getBackupManager().enqueueBackupWork(work);
	}

	//------------------------------------------------------------------------
	//------------------------------------------------------------------------
	private void performSyncTransactionLogOnTarget(long syncTimestamp, MD5Value lastSourceTxChecksum) {
		// If the source's last checksum is found in the local log, every local transaction after
		// it is rolled back in batches of replaceMsgSize / 53, which is 2473 at the default size.
		// TargetRollbackHandler sends each batch. If no match is found, the manifest is marked
		// validated and the local last checksum is sent back with done set to true.
		if (!confirmSync("performSyncTransactionLogOnTarget", syncTimestamp))
			return;
		Manifest manifest = openAndConfirmManifest();
		if (manifest != null) {
			try {
				log.fine(msg("TX-SERVER: tx log is invalid...received lastSourceTxChecksum=" + lastSourceTxChecksum));

				TransactionLog txLog = manifest.getTxLog();
				ITransaction matchTx = txLog.getMatchingTransaction(lastSourceTxChecksum);
				log.fine(msg("TX-SERVER: matchTx=" + matchTx));

				if (matchTx != null) {
					// batch size in transactions, 53 bytes each
					int batchSize = replaceMsgSize / 53;

					log.fine(msg("TX-SERVER: FOUND MATCH; Rolling back..." + "batchSize=" + batchSize + ", txLog="
							+ txLog));
					TargetRollbackHandler rollbackHandler = new TargetRollbackHandler(manifest);

					txLog.rollbackTransactionsAfterTxChecksum(matchTx.getTxChecksum(), rollbackHandler, batchSize);

					if (finest()) {
						log.finest(msg("TX-SERVER: FOUND MATCH; Dumping tl *after rollback*"));
						txLog.dumpTL(dumpName(".rollback.csv"));
					}
				} else { // no TX match....
					ITransaction lastTx = txLog.getLastTransaction();
					log.info(msg("TX-SERVER: NO MATCH; marking as validated & sending response. lastTx=" + lastTx));
					markAsValidated(manifest);
					MD5Value lastTxChecksum = (lastTx != null) ? lastTx.getTxChecksum() : null;
					// A non-null checksum with a null transaction list tells the receiver to look
					// for this checksum in its own log instead of applying transactions.
					sendMessage(new SyncTransactionLogResultMessage(timestamp, lastTxChecksum, null, null, null, true));
				}
			} catch (SyncStoppedException e) {
				log.info(msg("TX-SERVER: STOPPED"));
			} catch (Throwable e) {
				logAndCloseWithManifestCheck("TX-SERVER: Exception " + "performing sync on target side!", e);
			} finally {
				mgr().closeManifest(manifest);
			}
		}
	}

	/**
	 * Class responsible for rolling back server transactions and adding new
	 * entries to list of records to send back to source for the source to apply.
	 */
	private final class TargetRollbackHandler implements TransactionLog.IRollbackHandler {
		private final Manifest manifest;
		private long numTransactions;
		private long count;
		private long numRolledBack;
		private long numSourceTransactionsToApply;

		public TargetRollbackHandler(Manifest manifest) {
			this.manifest = manifest;
		}

		public void init(long numToRollback) throws Exception {
			this.numTransactions = numToRollback;
			log.info(msg("TX-SERVER: FOUND MATCH; START Rolling back. numTransactions=" + numTransactions));
		}

		public void rollback(List<ITransaction> transactions, boolean done) throws Exception {
			log.fine(msg("TX-SERVER: FOUND MATCH; Rolling back batch..." + count + "/" + numTransactions
					+ ", #transactions=" + transactions.size() + TargetRollbackHandler.this));

			// Check if we need these when we process the version reduction transactions
			boolean needPathSetAndRetentionPolicy = false;

			// Roll back this batch.
			for (ITransaction tx : transactions) {
				control.check();
				// VersionAdded transactions are undone here and counted as rolled back. Every
				// other type is counted as work the source must apply. The entire batch is still
				// sent, and the source applies only the types it has a branch for.
				if (tx instanceof VersionAdded) {
					manifest.rollbackVersion(tx.getFileId(), tx.getTimestamp());
					numRolledBack++;

					// Do not re-backup this transaction - client will handle it based
					// on transactions sent to client.
				} else {
					numSourceTransactionsToApply++;

					// Source will add tx to txlog
					if (tx instanceof IVersionReductionTransaction) {
						needPathSetAndRetentionPolicy = true;
					}
				}
				count++;
			}

			// The path set and retention policy are sent only when the batch holds a version
			// reduction transaction; otherwise both go out as null. A batch is marked validated
			// only when it is the last one and no source-side work was counted across the whole
			// rollback.
			SecurePathSet securePathSet = null;
			RetentionPolicy retentionPolicy = null;
			if (needPathSetAndRetentionPolicy) {
				securePathSet = mgr().getRemoteBackupPaths();
				retentionPolicy = mgr().getRemoteRetentionPolicy();
			}

			// Set validated on target if no source side txs left to process.
			if (done && numSourceTransactionsToApply == 0)
				markAsValidated(manifest);

			// Send response with transactions to process on source.
			sendMessage(new SyncTransactionLogResultMessage(timestamp, null, transactions, securePathSet, retentionPolicy,
					done));

			if (done) {
				log.info(msg("TX-SERVER: FOUND MATCH; DONE Rolling back. " + "numTransactions=" + numTransactions
						+ ", numRolledBack=" + numRolledBack + ", " + "numSourceTransactionsToApply="
						+ numSourceTransactionsToApply));
			}
		}
	}

	//------------------------------------------------------------------------
	//------------------------------------------------------------------------
	private final void markAsValidated(Manifest manifest) throws IOException {
		// Stamps the manifest as validated with this sync's timestamp.
		log.info(msg("MARKING MANIFEST AS VALIDATED."));
		manifest.manifestValidated(timestamp);
	}

	//------------------------------------------------------------------------
	// Done on SOURCE side.
	//------------------------------------------------------------------------
	public void receiveMessage(final SyncTransactionLogResultMessage message) {
		// A message where both the checksum and the transaction list are null cannot be acted on,
		// so the handler revalidates. Otherwise the work goes onto the queue created in open. A
		// missing queue throws, and the catch below closes the entity.
		if (!confirmMessage(message))
			return;
		backupEntity.setValidateTime();
		try {
			final MD5Value lastTargetTxChecksum = message.getLastTxChecksum();
			final List<ITransaction> targetTxs = message.getTransactions();
			final SecurePathSet securePathSet = message.getSecurePathSet();
			final RetentionPolicy retentionPolicy = message.getRetentionPolicy();
			final boolean done = message.isDone();

			if (lastTargetTxChecksum == null && targetTxs == null) {
				log.warning(msg("SyncTransactionLogResultMessage: UNEXPECTED, both " + "values are NULL. Re-validate!"));
				revalidate();
			} else {
				BackgroundWorkQueue queue = clientWorkQueue;
				if (queue == null)
					throw new DebugRuntimeException("CLIENT WORK QUEUE IS NULL! - " + "message=" + message);

				ABackupWork work = new ABackupWork("SyncTransactionLogOnSource", backupEntity) {
					@Override
					public int getPriority() {
						return 100;
					}

					public void performWork() {
						performSyncTransactionLogOnSource(message.getSyncTimestamp(), lastTargetTxChecksum, targetTxs,
								securePathSet, retentionPolicy, done);
					}
				};
				queue.enqueue(work);
			}
		} catch (Throwable e) {
			logAndClose("Exception receiving sync tx log result!", e);
		}
	}

	//------------------------------------------------------------------------
	//------------------------------------------------------------------------
	private void performSyncTransactionLogOnSource(long syncTimestamp, MD5Value lastTargetTxChecksum,
			List<ITransaction> targetTxs, SecurePathSet securePathSet, RetentionPolicy retentionPolicy, boolean done) {
		// A null target checksum means the message carries a batch of target transactions to
		// apply; the handler revalidates after the batch marked done. Otherwise the source
		// searches its own log for the target's last checksum. On a match it rolls back the local
		// transactions after it in batches of 10000 and marks the manifest validated; with no
		// match it clears the log. Either way it then revalidates.
		if (!confirmSync("performSyncTransactionLogOnSource", syncTimestamp))
			return;
		backupEntity.setValidateTime();
		Manifest manifest = openAndConfirmManifest();
		if (manifest != null) {
			TransactionLog txLog = manifest.getTxLog();
			try {
				control.check();

				boolean revalidate;
				if (lastTargetTxChecksum == null) { // Target transactions to apply at the source.

					try {
						int numTransactionsApplied = applyTargetTransactionsAtSource(targetTxs, manifest, securePathSet,
								retentionPolicy);
						// Validation is recorded here only when the final batch applied nothing.
						// Revalidation still follows whenever done is true.
						if (done && numTransactionsApplied == 0)
							markAsValidated(manifest);
						// Branch to re-validate if finished.
						revalidate = done;
					} catch (ArchiveMaintenanceJob.ClearTxLogException e) {
						// ClearTxLogException from a reduction step discards the local log and
						// forces revalidation instead of closing the sync.
						log.warning(msg("Caught ClearTxLogException exception!, "
								+ "Clearing TX Log and revalidating! " + e));
						txLog.clear();
						revalidate = true;
					}
				} else {
					revalidate = true;
					ITransaction lastMatchTx = txLog.getMatchingTransaction(lastTargetTxChecksum);
					log.fine(msg("TX-CLIENT: lastMatchTx=" + lastMatchTx));
					if (lastMatchTx != null) {
						SourceRollbackHandler rollbackHandler = new SourceRollbackHandler(manifest);
						txLog.rollbackTransactionsAfterTxChecksum(lastMatchTx.getTxChecksum(), rollbackHandler, 10000);
						markAsValidated(manifest);
					} else {
						log.warning(msg("TX-CLIENT: NO MATCH; CLEARING TX. Failed to " +
								"find match for lastTargetTxChecksum=" + lastTargetTxChecksum));
						txLog.clear();
					}
				}
				// Re-validate if necessary.
				if (revalidate) {
					if (finest()) {
						log.finest(msg("TX-CLIENT: Dumping tl *after*"));
						txLog.dumpTL(dumpName(".after.csv"));
					}
					log.info(msg("TX-CLIENT: DONE; Re-valiating..."));
					revalidate();
				}
			} catch (SyncStoppedException e) {
				log.info(msg("TX-CLIENT: STOPPED"));
			} catch (Throwable e) {
				logAndClose("TX-CLIENT: Exception performing sync on source side!", e);
			} finally {
				mgr().closeManifest(manifest);
			}
		}
	}

	//------------------------------------------------------------------------
	//------------------------------------------------------------------------
	private int applyTargetTransactionsAtSource(List<ITransaction> targetTxs, Manifest manifest,
			SecurePathSet securePathSet, RetentionPolicy retentionPolicy) throws IOException, CryptoException,
			MessageException, ArchiveMaintenanceJob.ClearTxLogException {

		// Applies each transaction according to its type and commits each one it handled to the
		// local log, so both logs record the same history. Types without a branch, such as
		// VersionAdded, are neither counted nor committed. The returned count decides whether the
		// caller may mark the manifest validated.
		log.fine(msg("TX-CLIENT: REMOTE MATCH; Remote match found, applying" + " #remote txs=" + targetTxs.size()));
		TransactionLog txLog = manifest.getTxLog();

		int numTransactionsApplied = 0;
		for (ITransaction tx : targetTxs) {
			control.check();
			boolean applied = true;
			if (tx instanceof BlockRemoved) {
				long blockNum = ((BlockRemoved) tx).getBlockNumber();
				SourceBlock block = manifest.getSourceBlockManifest().getSourceBlock(blockNum);
				// Removes the block only if it exists locally and is not already marked removed.
				// Otherwise it only logs, and the transaction still counts as applied.
				if (block != null && !block.isRemoved()) {
					log.warning(msg("TX-CLIENT: Removing block=" + block));
					manifest.getBlockManifest().removeBlock(block.getBlockNumber());
				} else {
					log.fine(msg("TX-CLIENT: BlockRemoved transaction but block " + "not found for blockNum=" + blockNum));
				}
			} else if (tx instanceof FileRemoved) {
				FileRemoved fr = (FileRemoved) tx;
				manifest.removeBackupFile(fr.getFileId(), tx.getTimestamp(), false);
				log.fine(msg("TX-CLIENT: File removed...fileId=" + tx.getFileId()));
			} else if (tx instanceof FileTruncated) {
				FileTruncated ft = (FileTruncated) tx;
				// The entry is read before truncation so that its backup file can still be queued
				// for retry after the truncate.
				FileManifest.FileManifestEntry entry = manifest.getFileManifest().getEntry(ft.getFileId());

				manifest.truncateBackupFile(ft.getFileId(), false);
				log.fine(msg("TX-CLIENT: File truncated, adding for retry..." + "fileId=" + ft.getFileId()));
				if (entry != null) {
					addForRetry("FileTruncated", entry.getSecureFileVersion().getBackupFile());
				}
			} else if (tx instanceof VersionRemoved) {
				VersionRemoved vr = (VersionRemoved) tx;
				FileManifest.FileManifestEntry entry = manifest.getFileManifest().getEntry(vr.getFileId());
				// Needs both the entry and its history. If either is missing, nothing is removed,
				// but the transaction is still committed as applied.
				if (entry != null) {
					// get file history
					FileHistory fileHistory = manifest.getFileManifest().getFileHistory(vr.getFileId());
					if (fileHistory != null) {
						manifest.removeVersion(entry.getSecureFileVersion().getBackupFile(), vr.getTimestamp(), fileHistory,
								false);
						log.fine(msg("TX-CLIENT: Latest version removed, adding for " + "retry...fileId="
								+ entry.getFileId()));
						addForRetry("VersionRemoved", entry.getSecureFileVersion().getBackupFile());
					}
				}
			} else if (tx instanceof MissingParent) {
				FileManifest fmf = manifest.getFileManifest();
				// Decrypts the child's path with the manager's 128-bit cipher and builds the list
				// of parent items it lacks. It adds them locally, then sends them to the other
				// end, which adds them in receiveMessage(MissingParentMessage).
				SecureFileVersion svf = fmf.getSecureBackupFileVersion(tx.getFileId());
				if (svf != null) {
					Blowfish128 blowfish128 = ((BackupManager) backupEntity.getBackupManager()).getCipher128();

					List<Manifest.MissingParentItem> missingParents = new ArrayList<Manifest.MissingParentItem>();
					BackupFile child = svf.getBackupFile().toBackupFile(blowfish128);
					manifest.buildMissingParentItems(missingParents, child, blowfish128);

					log.info(msg("TX-CLIENT: Checking missing parents for child=" + child));
					manifest.addMissingParents(missingParents);

					// SEND MESSAGE TO SERVER
					sendMessage(new MissingParentMessage(timestamp, missingParents));
				} else {
					log.warning(msg("TX-CLIENT: Missing Parent entry NOT FOUND - " + tx));
					// IGNORE
				}
			} else if (tx instanceof CorruptionDetected) {
				// Corruption only raises an event carrying the removed file count and bad block
				// count; the manifest is not changed.
				CorruptionDetected cd = (CorruptionDetected) tx;
				log.warning(msg("TX-CLIENT: CorruptionDetected - " + cd));
				backupEntity.sendEvent(new CorruptionDetectedEvent(backupEntity, cd.getTimestamp(), cd
						.getNumFilesRemoved(), cd.getNumBadBlocks()));
			} else if (tx instanceof VersionReductionStarted) {
				VersionReductionStarted rs = (VersionReductionStarted) tx;
				log.info(msg("TX-CLIENT: VersionReductionStarted - " + rs));
				// A new job is built for each reduction transaction from the path set and policy
				// carried in this batch. The jobs share only the secure path cache and the sync
				// control.
				ArchiveMaintenanceJob job = buildReduceJob(securePathSet, retentionPolicy);
				job.applyReductionStartedTx(manifest, rs);
			} else if (tx instanceof VersionReductionPoint) {
				VersionReductionPoint point = (VersionReductionPoint) tx;
				log.info(msg("TX-CLIENT: VersionReductionPoint - " + point));
				ArchiveMaintenanceJob job = buildReduceJob(securePathSet, retentionPolicy);
				job.applyReductionPointTx(point);
			} else if (tx instanceof VersionReductionCompleted) {
				VersionReductionCompleted rc = (VersionReductionCompleted) tx;
				log.info(msg("TX-CLIENT: VersionReductionCompleted - " + rc));
				ArchiveMaintenanceJob job = buildReduceJob(securePathSet, retentionPolicy);
				job.applyReductionCompletedTx(rc);
			} else {
				applied = false;
			}

			if (applied) {
				numTransactionsApplied++;
				txLog.commitTransaction(tx);
			}
		}

		log.fine(msg("TX-CLIENT: DONE APPLYING REMOTE TXS; " + "numTransactionsApplied=" + numTransactionsApplied));

		return numTransactionsApplied;
	}

	/**
	 * Undoes local VersionAdded transactions that follow the matched point and queues each
	 * affected file for retry. Other types are only counted, and no message is sent back.
	 */
	private class SourceRollbackHandler implements TransactionLog.IRollbackHandler {
		private final Manifest manifest;
		private long numToRollback;
		private long numRolledBack;
		private long count;

		public SourceRollbackHandler(Manifest manifest) {
			this.manifest = manifest;
		}

		public void init(long numToRollback) throws Exception {
			this.numToRollback = numToRollback;
			log.info(msg("TX-CLIENT: LOCAL MATCH; START Rolling back. numToRollback=" + numToRollback));
		}

		public void rollback(List<ITransaction> transactions, boolean done) throws Exception {
			for (ITransaction tx : transactions) {
				control.check();
				if (tx instanceof VersionAdded) {
					VersionAdded version = (VersionAdded) tx;
					SecureBackupFile sbf = manifest.rollbackVersion(version.getFileId(), version.getTimestamp());
					// rollbackVersion returns null when the version is not found. That case is
					// logged but still counted as rolled back.
					if (sbf != null) {
						log.fine(msg("TX-CLIENT: LOCAL MATCH; Adding for retry..." + "fileId=" + sbf.getFileId()));
						addForRetry("VersionAdded", sbf);
					} else {
						log.fine(msg("TX-CLIENT: Rollback version NOT FOUND! " + version));
					}
					numRolledBack++;
				}
				count++;
			}
			log.fine(msg("TX-CLIENT: LOCAL MATCH; Rolled backup " + +count + "/" + numToRollback + ", " + "numRolledBack=" + numRolledBack));
			if (done) {
				log.info(msg("TX-CLIENT: LOCAL MATCH; DONE Rolling back. numToRollback=" + numToRollback + ", "
						+ "numRolledBack=" + numRolledBack));
			}
		}
	}

	//------------------------------------------------------------------------
	//------------------------------------------------------------------------
	private ArchiveMaintenanceJob buildReduceJob(SecurePathSet securePathSet, RetentionPolicy retentionPolicy) {
		// The sync control is passed in so that closing this handler stops the reduction job. The
		// shared cache lets paths resolved by one job be reused by the next job in the same sync.
		ArchiveMaintenanceResource resource = new ArchiveMaintenanceResource(backupEntity);
		ArchiveMaintenanceJob job = new ArchiveMaintenanceJob(resource, control);
		job.setSecurePathCache(getCache());
		job.enableReduce(retentionPolicy, securePathSet);
		return job;
	}

	//------------------------------------------------------------------------
	//------------------------------------------------------------------------
	private void addForRetry(String msg, SecureBackupFile sbf) {
		// Acts only when the entity is a BackupTarget. A CryptoException is logged with a stack
		// trace and the file is skipped.
		if (backupEntity instanceof BackupTarget) {
			BackupTarget target = (BackupTarget) backupEntity;
			try {
				target.addForRetry(sbf);
			} catch (CryptoException e) {
				DebugException d = new DebugException(msg("TX-CLIENT: " + msg + "- CryptoException" + " adding for retry- " + e
						+ ", " + sbf));
				log.log(Level.WARNING, d.getMessage(), d);
				// IGNORE
			}
		}
	}

	//------------------------------------------------------------------------
	// Adds the missing parent items sent by the other side to the manifest.
	//------------------------------------------------------------------------
	public void receiveMessage(MissingParentMessage message) {
		// Adds the parent items built by the other end's MissingParent handling. Any failure
		// closes the entity and checks the manifest.
		if (!confirmMessage(message))
			return;
		Manifest manifest = openAndConfirmManifest();
		if (manifest != null) {
			try {
				List<Manifest.MissingParentItem> missingParents = message.getMissingParentItems();
				manifest.addMissingParents(missingParents);
			} catch (Throwable e) {
				logAndCloseWithManifestCheck("Exception receiving missing parent msg!", e);
			} finally {
				mgr().closeManifest(manifest);
			}
		}
	}

	//----------------------------------------------------------------------------
	// Done on SOURCE side.
	//----------------------------------------------------------------------------
	private void syncBackupPaths() throws IOException, MessageException {
		// Stores and sends the configured backup paths with their last-modified time and the
		// retention policy. A time of 0 or less is replaced with the current time first. The step
		// is marked valid without waiting for a reply.
		backupEntity.setValidateTime();
		BackupPathsConfig backupPaths = backupEntity.getBackupManager().getConfig().backupPaths;
		PathSet pathSet = backupPaths.pathSet.getValue();
		Long lastModified = backupPaths.lastModified.getValue();
		if (lastModified <= 0) {
			log.warning(msg("syncBackupPaths: INVALID lastModified=" + lastModified + ", resetting to now!"));
			backupPaths.setLastModifiedToNow();
			lastModified = backupPaths.lastModified.getValue();
		}
		mgr().getProperties().setBackupPathsLastModified(lastModified).store();

		SecurePathSet privateSet = SecurePathSetBuilder.buildSecurePathSet(pathSet);
		RetentionPolicy retentionPolicy = ((BackupManager) backupEntity.getBackupManager()).getRetentionPolicy();
		log.fine(msg("syncBackupPaths: Sending lastModified=" + lastModified + ", pathSet=" + pathSet
				+ ", retentionPolicy=" + retentionPolicy));
		sendMessage(new SyncBackupPathsMessage(timestamp, lastModified, privateSet, retentionPolicy));
		pathsValid = true;
		performNextStep();
	}

	//----------------------------------------------------------------------------
	// Done on TARGET side.
	//----------------------------------------------------------------------------
	public void receiveMessage(final SyncBackupPathsMessage message) {
		// Persists the paths, the retention policy and the last-modified time exactly as received.
		// Any failure closes the entity and checks the manifest.
		if (!confirmMessage(message))
			return;
		try {
			backupEntity.setValidateTime();
			final Long lastModified = message.getLastModified();
			final SecurePathSet backupPaths = message.getBackupPaths();
			final RetentionPolicy retentionPolicy = message.getRetentionPolicy();
			log.fine(msg("SyncBackupPathsMessage: lastModified=" + lastModified + ", backupPaths=" + backupPaths
					+ ", retentionPolicy=" + retentionPolicy));
			mgr().saveRemoteBackupPaths(backupPaths);
			mgr().saveRemoteRetentionPolicy(retentionPolicy);
			mgr().getProperties().setBackupPathsLastModified(lastModified).store();
			log.info(msg("TARGET: Backup paths have been synchronized. lastModified=" + lastModified));
		} catch (Throwable e) {
			logAndCloseWithManifestCheck("Exception receiving sync backup paths!", e);
		}
	}

	//----------------------------------------------------------------------------
	// Initiated by source, and done on SOURCE side. Replacement is initiated
	// before any validation since the target may have different FMF entries
	// than the source at the time it determines it needs to replace the FMF.
	//----------------------------------------------------------------------------
	public void replaceManifest() throws IOException, MessageException {
		// Clears all four flags so the full step chain runs after the file transfer. The
		// file-history done handler sets txValid back to true, so the chain then runs block
		// manifest, paths and properties before revalidating.
		backupEntity.setValidateTime();
		bmfValid = false;
		txValid = false;
		propsValid = false;
		pathsValid = false;

		BackupClientProperties props = getClientProps();
		int fmfEntryNumber = props.getFmfEntryNumber();
		// Example: a stored entry number of 42 with 100 local entries resumes at 42. A stored 150
		// with 100 entries starts over at 0. If the manifest cannot be opened, the handler is
		// closed and the request below is dropped by sendMessage.
		if (fmfEntryNumber > 0) {
			Manifest manifest = openAndConfirmManifest();
			if (manifest != null) {
				try {
					int numEntries = manifest.getFileManifest().getNumEntries();
					if (fmfEntryNumber <= numEntries) {
						log.info(msg("replaceManifest(): RESUMING replace manifest called! fmfEntryNumber=" + fmfEntryNumber
								+ ", numEntries=" + numEntries));
					} else {
						log.warning(msg("replaceManifest(): Resume point found but INCORRECT numEntries...start over! fmfEntryNumber=" + fmfEntryNumber
								+ ", numEntries=" + numEntries));
						fmfEntryNumber = 0;
					}
				} finally {
					mgr().closeManifest(manifest);
				}
			}
		}

		// Restart case.
		if (fmfEntryNumber == 0) {
			log.info(msg("replaceManifest(): REPLACE MANIFEST called!"));

			// Get timestamps if backup has already completed once, otherwise use
			// current time for last backup (don't want source history one day
			// and source timestamp one hundred days from now)
			long lastBackupTimestamp = props.getLastBackupTimestamp();
			if (lastBackupTimestamp <= 0) {
				log.info(msg("No last backup, setting lastBackupTimestamp to now."));
				lastBackupTimestamp = System.currentTimeMillis();
			}
			long lastCompletedCheckTimestamp = props.getLastCompletedBackupTimestamp();

			// Clear manifest, and preserve any current timestamps (important).
			mgr().clear();
			// reset wipes every client property. The two timestamps read above are written back,
			// so the last backup times survive the clear.
			props.reset();
			props.setLastBackupTimestamp(lastBackupTimestamp);
			props.setLastCompletedBackupTimestamp(lastCompletedCheckTimestamp);
			props.store();
		}

		// The entry number tells the other end how many leading entries to skip; 0 requests
		// everything.
		sendMessage(new GetBackupFileHistoriesMessage(timestamp, fmfEntryNumber));
	}

	//----------------------------------------------------------------------------
	// Done on TARGET side.
	//----------------------------------------------------------------------------
	public void receiveMessage(final GetBackupFileHistoriesMessage message) {
		if (!confirmMessage(message))
			return;

		backupEntity.setValidateTime();
		// Runs on the replace work queue, like the block manifest transfer, with the timestamp
		// captured for the re-check.
		final int fmfEntryNumber = message.getFmfEntryNumber();
		ABackupWork work = new ABackupWork("GetBackupFileHistories", backupEntity) {
			public void performWork() {
				performGetBackupFileHistories(message.getSyncTimestamp(), fmfEntryNumber);
			}
		};
		backupEntity.getBackupManager().enqueueReplaceWork(work);
	}

	//----------------------------------------------------------------------------
	//----------------------------------------------------------------------------
	private void performGetBackupFileHistories(long syncTimestamp, int fmfEntryNumber) {
		if (!confirmSync("performGetBackupFileHistories", syncTimestamp))
			return;
		try {
			backupEntity.setValidateTime();
			// This side's flags are cleared as well, so its state matches a full replace.
			bmfValid = false;
			txValid = false;
			propsValid = false;
			pathsValid = false;

			if (fmfEntryNumber > 0) {
				log.info(msg("RESUMING replace manifest received...fmfEntryNumber=" + fmfEntryNumber));
			} else {
				log.info(msg("REPLACE MANIFEST received...fmfEntryNumber=" + fmfEntryNumber));
			}

			boolean siteLocal = setSiteLocalIfAppropriate();
			try {
				sendBackupFiles(fmfEntryNumber);
			} finally {
				if (siteLocal)
					resetSiteLocalIfAppropriate();
			}
		} catch (Throwable e) {
			logAndCloseWithManifestCheck("Exception handling get " + "backup file histories request!", e);
		}
	}

	//----------------------------------------------------------------------------
	//----------------------------------------------------------------------------
	private void sendBackupFiles(int resumeEntryNum) throws IOException, MessageException {
		// Streams file manifest entries in byte-bounded batches, skipping the first resumeEntryNum
		// entries. Example: resume 5 skips entries 0 through 4, because entryNumber starts at -1
		// and is incremented before the comparison. Each message carries the number of the last
		// entry it includes.
		backupEntity.setValidateTime();
		Manifest manifest = openAndConfirmManifest();
		if (manifest != null) {
			try {
				Stopwatch st = new Stopwatch();
				DecimalFormat per = new DecimalFormat("0.0%");

				FileManifest fileManifest = manifest.getFileManifest();
				int numSavedFiles = fileManifest.getNumSavedFiles();
				long fmfLen = fileManifest.getDataSize();

				long lenSent = 0;
				long batchLen = 0;
				int startEntryNum = 0;
				if (resumeEntryNum > 0)
					startEntryNum = resumeEntryNum;

				try {
					log.info(msg("sendBackupFiles: Sending backup files and histories..." + "startEntryNum="
							+ startEntryNum + ", fmfLen=" + fmfLen));
					int defaultSize = 1000;
					Collection<byte[]> backupFileHistories = new ArrayList<byte[]>(defaultSize);
					int entryNumber = -1;
					IOIterator<FileManifest.FileManifestEntry> iter = fileManifest.fileManifestEntryIterator(true);
					while (iter.hasNext()) {
						control.check();
						FileManifest.FileManifestEntry entry = iter.next();
						if (++entryNumber < startEntryNum)
							continue;

						FileHistory fileHistory = null;
						// Removed entries are sent with a null history. An entry whose history has
						// no last version is removed from the manifest, and the saved-file count
						// drops only if that removal succeeded. It is then sent with a null
						// history as well, so the receiver stores it as removed.
						if (!entry.isRemoved()) {
							try {
								fileHistory = fileManifest.getFileHistory(entry.getFileHistoryPointer());
								if (fileHistory.getLastVersionData() == null) {
									// do not send fileHistory without a latest version
									// but do not send removed message either (bad scenario were last version is not available)
									log.warning(msg("sendBackupFiles: BackupFile doesn't have a last version, Remove and skip... " + entry));
									if (fileManifest.removeSecureBackupFile(entry.getFileId())) {
										mgr().getStats().adjustNumFilesBackedUp(-1);
									}
									fileHistory = null;
								}
							} catch (FileManifest.FileManifestEntryRemovedException e) {
								// this could occur, was looking up fmf entry at the same time it was being truncated
								log.warning(msg("sendBackupFiles: Bad FMF entry was removed while verifying, already truncated - entry=" + entry));
								fileHistory = null;
							}
						} else if (log.isLoggable(Level.FINER)) {
							log.finer(msg("sendBackupFiles: Entry is removed. " + entry));
						}

						BackupFileHistory backupFileHistory = new BackupFileHistory(entry.getSecureFileVersion().getBackupFile(),
								fileHistory);
						byte[] bytes = backupFileHistory.toBytes();
						batchLen += bytes.length;
						backupFileHistories.add(bytes);

						// A batch is sent once its byte total reaches replaceMsgSize, so a batch
						// can exceed the budget by the size of its last entry.
						boolean batchReached = (batchLen >= replaceMsgSize);
						if (batchReached) {
							lenSent += batchLen;
							log.info(msg("Sending batch of files/histories - entryNumber=" + entryNumber + ", numSavedFiles="
									+ numSavedFiles + " (" + per.format(MathUtils.getRatio(entryNumber + 1, numSavedFiles)) + "), "
									+ "batchLen=" + batchLen + ", lenSent=" + lenSent));
							sendMessage(new BackupFileHistoriesMessage(timestamp, backupFileHistories, entryNumber, numSavedFiles,
									false));
							backupFileHistories = new ArrayList<byte[]>(defaultSize);
							batchLen = 0;
						}
					}

					// regardless of error count, if we're here after sending, disable for now
					mgr().getServerProperties().setReplaceManifest(false).store();

					// Local match, nothing to rollback...
					markAsValidated(manifest);

					// The final message always goes out with done set to true, even when its batch
					// is empty. The receiver needs it to finish the replace.
					lenSent += batchLen;
					log.info(msg("Sending FINAL batch of files/histories - time(ms)=" + st.stop() + ", entryNumber=" + entryNumber
							+ ", numSavedFiles=" + numSavedFiles + ", batchLen=" + batchLen + ", lenSent=" + lenSent + ", "
							+ "fileManifest=" + fileManifest));
					sendMessage(new BackupFileHistoriesMessage(timestamp, backupFileHistories, entryNumber, numSavedFiles, true));
				} catch (FileManifest.CorruptFileManifestException e) {
					// A corrupt file manifest cannot be reported from this background work.
					// Instead, maintain marks the entity not ready and enqueues archive
					// maintenance.
					log.warning(msg("sendBackupFiles:CorruptFileManifestException! " + "Sending maintenance required and enqueueing! " + e));
					maintain(); // CANNOT do anything beyond this - we're in a background thread!!
				}
			} catch (SyncStoppedException e) {
				log.info(msg("sendBackupFiles: STOPPED"));
			} finally {
				mgr().closeManifest(manifest);
			}
		}
	}

	//------------------------------------------------------------------------
	// Done on SOURCE side. No response, just send back next step in sync.
	//------------------------------------------------------------------------
	public void receiveMessage(BackupFileHistoriesMessage message) {
		// Stores each received entry, then either records a resume point or finishes the replace.
		// Example: a batch ending at entry 41 stores 42, which the sender uses as the number of
		// entries to skip.
		if (!confirmMessage(message))
			return;
		backupEntity.setValidateTime();
		Manifest manifest = openAndConfirmManifest();
		if (manifest != null) {
			try {
				FileManifest fm = manifest.getFileManifest();
				Collection<byte[]> backupFileHistories = message.getBackupFileHistories();
				int lastEntryNumber = message.getEntryNumber();
				int numSavedFiles = message.getNumSavedFiles();
				boolean done = message.isDone();

				BackupStats.SyncProgressStats progress = new BackupStats.SyncProgressStats(true, lastEntryNumber + 1,
						numSavedFiles);
				log.info(msg("Accepting backup files and file history - done=" + done + ", progress=" + progress + ", num="
						+ backupFileHistories.size()));
				backupEntity.getStats().setSyncProgressStats(progress);
				backupEntity.sendEvent(new BackupStatsChangedEvent(backupEntity));

				for (byte[] bfBytes : backupFileHistories) {
					control.check();
					BackupFileHistory bfh = new BackupFileHistory(ByteBuffer.wrap(bfBytes));
					SecureBackupFile backupFile = bfh.getBackupFile();
					FileHistory fileHistory = bfh.getFileHistory();

					VersionData lastVersionData;
					// With no history or no last version the entry is saved as removed. Otherwise
					// it is saved together with its latest version.
					if (fileHistory == null || (lastVersionData = fileHistory.getLastVersionData()) == null) {
						// No history or last version was sent - mark as removed
						fm.saveRemovedEntry(backupFile);
					} else {
						fm.saveSecureBackupFileVersionAndFileHistory(new SecureFileVersion(backupFile, lastVersionData),
								fileHistory);
					}
				}

				if (done) {
					// Send next step, there may be no more file
					// manifest entries but revalidating will handle that.
					txValid = true;
					try {
						markAsValidated(manifest);
					} finally {
						getClientProps().setFmfEntryNumber(0).store();
					}
					log.info(msg("BackupFileHistoriesMessage: After replace of FMF. " + fm));
					backupEntity.sendEvent(new RescanEvent(backupEntity));
					performNextStep();
				} else {
					getClientProps().setFmfEntryNumber(lastEntryNumber + 1).store();
				}
			} catch (SyncStoppedException e) {
				log.info(msg("BackupFileHistoriesMessage: STOPPED"));
			} catch (Throwable e) {
				logAndClose("Exception receiving backup file histories!", e);
			} finally {
				mgr().closeManifest(manifest);
			}
		}
	}

	//------------------------------------------------------------------------
	//------------------------------------------------------------------------
	private String dumpName(String suffix) {
		// Example: with timestamp 123 and suffix ".after.csv" the dump name is ".123.after.csv".
		return "." + timestamp + suffix;
	}

	//------------------------------------------------------------------------
	//------------------------------------------------------------------------
	private String msg(String msg) {
		// Every log line carries the entity prefix and the handler's current flags through
		// toString.
		return "SYNC::" + idPair + ": " + msg + "; " + this;
	}

	/**
	 * Checked before building log strings that could be costly.
	 */
	private static boolean fine() {
		return log.isLoggable(Level.FINE);
	}

	private static boolean finest() {
		return log.isLoggable(Level.FINEST);
	}

	/**
	 * Errors are handed to the entity, which does the closing; this handler's own close is not
	 * called here.
	 */
	private void logAndClose(String msg, Throwable e) {
		backupEntity.logAndClose(msg, e);
	}

	private void logAndCloseWithManifestCheck(String msg, Throwable e) {
		backupEntity.logAndCloseWithManifestCheck(msg, e);
	}

	//------------------------------------------------------------------------
	//------------------------------------------------------------------------
	@Override
	public String toString() {
		// Used by msg, so every log line shows the timestamp and the four step flags.
		StringBuilder sb = new StringBuilder();
		sb.append(LangUtils.getClassShortName(getClass())).append("@").append(this.hashCode()).append("[ ");
		sb.append("timestamp=").append(timestamp);
		sb.append(", txValid=").append(txValid);
		sb.append(", bmfValid=").append(bmfValid);
		sb.append(", propsValid=").append(propsValid);
		sb.append(", pathsValid=").append(pathsValid);
		sb.append("]");
		return sb.toString();
	}

	//------------------------------------------------------------------------
	//------------------------------------------------------------------------
	private class SyncControl implements Control {
		/**
		 * Passed to every long loop and to maintenance work. After close it throws
		 * SyncStoppedException, which callers catch and only log. Otherwise it throttles, so each
		 * check can also pause the loop.
		 */
		public void check() throws ControlException {
			if (closed) {
				log.info(msg("SyncHandler is CLOSED."));
				throw new SyncStoppedException();
			}
			throttlerInstance.throttle();
		}
	}

	//----------------------------------------------------------------------------
	//----------------------------------------------------------------------------
	private class SyncStoppedException extends ControlException {
		private static final long serialVersionUID = -535534304569792412L;
	}
	
	
	
	/**
	 * Standalone entry point that prints int and byte values and their hex forms. It fills buffers
	 * with repeated bytes and reads them back as long and int, and writes a long of -2. It then
	 * builds a large list of VersionAdded transactions and compresses it, logging memory use along
	 * the way.
	 */
	public static void main(String[] args) {
		
		int i = 0xff;
		
		System.out.println("i: " + i);
		
		byte b = -1;
		
		System.out.println("b: " + b);
		
		
		String hex = ByteArray.asHex(new byte[] { b });
		
		System.out.println("hex: " + hex);
		
		// The buffer is flipped after filling so that getLong reads from position 0.
		ByteBuffer buf = ByteBuffer.allocate(8);
		
		for (int i1 = 0; i1 < 8; i1++) {
			buf.put((byte) (0xfe));
		}
		buf.flip();
		
		long l = buf.getLong();
		
		System.out.println("l: " + l);
		
		System.out.println("long hex: " + Long.toHexString(l));  // Use to see what bytes are set to
		
		System.out.println("-1 long hex: " + Long.toHexString(-1));
		
		
		// Test restoring -2 (remove block)
		buf.clear();
		
		buf.putLong(-2);
		
		buf.flip();
		
		System.out.println("" + ByteArray.asHex(new byte[0]));
		
		l = buf.getLong();
		
		System.out.println("l: " + l);
		
		System.out.println("long hex: " + Long.toHexString(l));
		
		
		// Shows the byte form of a long -2 followed by one extra byte.
		ByteBuffer b2 = ByteBuffer.allocate(9);
		
		b2.putLong(-2);
		
		b2.put((byte)0xfe);
		
		System.out.println("removed: " + ByteArray.asHex(b2.array()));
		
		
		ByteBuffer buf1 = ByteBuffer.allocate(4);
		
		for (int i1 = 0; i1 < 4; i1++) {
			buf1.put((byte) (0xfe));
		}
		buf1.flip();
		
		int test = buf1.getInt();
		
		System.out.println("test: " + test);
		
		System.out.println("int hex: " + Integer.toHexString(test));  // Use to see what bytes are set to
		
		System.out.println("-1 int hex: " + Integer.toHexString(-1));
		
		
		
		try {
			// Starts logging at INFO so that the memory figures below are printed.
			Format42.start(Level.INFO);
			
			SystemProperties.logMemory("Start", Level.INFO);
			
			
			List<Transaction> t = new ArrayList<Transaction>();
			
			// Number of transactions built for the compression run.
			int num = 2169553;
			
			
			for (int i1 = 0; i1 < num; i1++) {
				VersionAdded v = new VersionAdded(i1, FileId.getFileId("" + i1));
				t.add(v);
				
				if (i1 % 10000 == 0) {
					System.out.println("... " + i1);
				}
			}
			
			SystemProperties.logMemory("Before serialize", Level.INFO);
			
			
			// Compresses the whole list as one object and prints the resulting byte count. Memory
			// is logged before and after the compression.
			byte[] bytes = CompressUtility.compressObject(t);
			
			System.out.println("bytes.length=" + bytes.length);
			
			SystemProperties.logMemory("End", Level.INFO);
			

			ThreadUtils.delay(1000);
			
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}
}
