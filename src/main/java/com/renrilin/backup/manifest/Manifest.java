/*
 * Records backup progress for one destination by coordinating the transaction log, file manifest
 * and block manifest that its ManifestManager supplies, and answers version and tree queries
 * against them. Writes save the file manifest first, then commit a transaction record, then adjust
 * the shared BackupStats. Reads resolve a Version through a file's version history and pair it
 * with the file's latest stored backup file. Methods that read or change versions, backup data and
 * missing parents are synchronized on the instance. Missing-parent handling walks up a child's
 * source path one directory at a time, building placeholder directory versions.
 */
package com.renrilin.backup.manifest;

import com.renrilin.backup.BackupId;
import com.renrilin.backup.manifest.transaction.FileRemoved;
import com.renrilin.backup.manifest.transaction.FileTruncated;
import com.renrilin.backup.manifest.transaction.ManifestValidated;
import com.renrilin.backup.manifest.transaction.VersionAdded;
import com.renrilin.backup.manifest.transaction.VersionRemoved;
import com.renrilin.backup.save.BackupData;
import com.renrilin.backup.save.BackupStats;
import com.renrilin.crypto.Blowfish128;
import com.renrilin.crypto.CryptoException;
import com.renrilin.crypto.MD5;
import com.renrilin.crypto.MD5Value;
import com.renrilin.io.path.FileId;
import com.renrilin.io.path.Path;
import com.renrilin.os.file.FileStat;
import com.renrilin.utils.Stopwatch;
import com.renrilin.utils.Throttler;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Handles accessing and updating the manifests for a specific backup destination.
 */
public class Manifest {
	/**
	 * Shared by all instances; the finer() and fine() helpers check its level so log strings are
	 * only built when they will be written.
	 */
	private static final Logger log = Logger.getLogger(Manifest.class.getName());

	private final ManifestManager mgr;
	/**
	 * Captured once in the constructor; every data-file accessor below goes through this reference
	 * rather than asking mgr again.
	 */
	private final ManifestManager.DataFiles dataFiles;
	/**
	 * Counters updated by the save, remove and truncate paths; each change here is mirrored into
	 * these stats in the same call.
	 */
	private final BackupStats stats;

	Manifest(final ManifestManager mgr) {
		super();
		this.mgr = mgr;
		this.dataFiles = mgr.getDataFiles();
		this.stats = mgr.getStats();
	}

	public boolean isOpen() {
		// A Manifest built without data files reports closed instead of throwing.
		return dataFiles != null ? dataFiles.isOpen() : false;
	}

	void clearManifest() throws IOException {
		// Clears the transaction log first, then the file manifest, then the block manifest.
		getTxLog().clear();
		getFileManifest().clear();
		getBlockManifest().clear();
	}

	/*-[ Datafiles ]----------------------------------------------------------*/

	public TransactionLog getTxLog() {
		return dataFiles.getTransactionLog();
	}

	public FileManifest getFileManifest() {
		return dataFiles.getFileManifest();
	}

	public IBlockManifest getBlockManifest() {
		return dataFiles.getBlockManifest();
	}

	public ISourceBlockManifest getSourceBlockManifest() {
		// Casts the same object that getBlockManifest returns; a ClassCastException results if it
		// does not implement the source-side interface.
		return (ISourceBlockManifest) dataFiles.getBlockManifest();
	}

	public IBlockArchive getBlockArchive() {
		// Casts the same block manifest object to the archive interface; it fails with
		// ClassCastException if that interface is not implemented.
		return (IBlockArchive) dataFiles.getBlockManifest();
	}

	public BlockLookupCache getBlockLookupCache() {
		return dataFiles.getBlockLookupCache();
	}

	/*-[ SourceBlock ]--------------------------------------------------------*/

	public void saveSourceBlock(final SourceBlock sourceBlock) throws IOException {
		// Unlike saveBackupData, this is not synchronized and touches no stats.
		getSourceBlockManifest().addBlockRecord(sourceBlock);
	}

	/*-[ Backup Data ]--------------------------------------------------------*/

	public synchronized int saveBackupData(final BackupData backupData) throws IOException {
		// Stats change only after the record is stored, so a failing addBlockRecord leaves them
		// untouched.
		getBlockArchive().addBlockRecord(backupData);
		final int backupLength = backupData.getBackupLength();
		// A 4096-byte block adds 4096 to bytes sent and to manifest size, and takes 4096 from
		// estimated free space.
		stats.incrementSessionActualBytesSent(backupLength);
		stats.adjustEstimatedFreeSpace(-backupLength);
		stats.adjustManifestSize(backupLength);
		return backupLength;
	}

	public synchronized BackupData getBackupData(final long blockNumber) throws IOException {
		return getBlockArchive().getBackupData(blockNumber);
	}

	/*-[ BackupFiles ]--------------------------------------------------------*/

	/**
	 * Called after *saving* a file version.
	 * 
	 * @param svf
	 * @param versionData the latest version data - used to index a set of blocks for a version.
	 * @param keepBlockState BlockRecord.KEEP or BlockRecord.NO_KEEP
	 * @throws IOException
	 */
	public synchronized void saveBackupFile(final SecureFileVersion svf, final VersionData versionData,
		final byte keepBlockState) throws IOException {
		// The version is committed first, so the file history read below already holds versionData
		// and its block list.
		this.commitFileVersion(svf, versionData);
		if (BlockRecord.isKeepState(keepBlockState)) {
			// Mark the data blocks associated with the modified file so they are not deleted.
			final FileHistory fh = getFileManifest().getFileHistory(svf.getFileId());
			// Blocks are looked up by the version's timestamp; a null list means nothing is
			// marked.
			final long[] numbers = fh.getBlockList(versionData.getTimestamp());
			if (numbers != null) {
				if (finer()) {
					log.finer(msg("Marking blocks as in-use. keepBlockState=" + keepBlockState
						+ ", #blocks" + numbers.length + ", " + svf));
				}
				// mark the blocks in block number order
				Arrays.sort(numbers);
				final IBlockManifest bmf = getBlockManifest();
				for (int i = 0; i < numbers.length; i++) {
					final long blockNumber = numbers[i];
					bmf.markAsKeep(blockNumber, keepBlockState);
				}
			}
		}

		if (finer()) {
			log.finer(msg("Done *saving* a backup file. " + svf));
		}
	}

	/**
	 * Called after *deleting* a file version.
	 * 
	 * @param svf
	 * @throws IOException
	 */
	public synchronized void deleteBackupFile(final SecureFileVersion svf) throws IOException {
		// Only checked when assertions are enabled; otherwise a non-deleted version is committed
		// the same way.
		assert svf.getVersion().isDeleted(); // new version must be deleted.
		// A deletion carries no version data, so null is passed through to the file manifest.
		this.commitFileVersion(svf, null);
		if (finer()) {
			log.finer(msg("Done *deleting* a backup file. " + svf));
		}
	}

	/**
	 * Called after a file version is committed to the manifest - such as during a new backup, or a deletion.
	 * 
	 * @param svf
	 * @param vd
	 * @throws IOException
	 */
	private void commitFileVersion(final SecureFileVersion svf, final VersionData vd) throws IOException {
		// Save the backup file and version data before adding to the transaction log!
		final boolean newFile = getFileManifest().saveSecureBackupFileVersionData(svf, vd);

		// The transaction is keyed by the version's timestamp and file id, and is written only
		// after the file manifest save above returned.
		getTxLog()
			.commitTransaction(new VersionAdded(svf.getVersion().getTimestamp(), svf.getFileId()));

		// Files completed rises on every commit, including deletions; the backed-up file count
		// rises only when the save reports a file not seen before.
		stats.incrementSessionFilesCompleted(1);
		if (newFile) {
			stats.adjustNumFilesBackedUp(1);
		}
	}

	/**
	 * Marks the entry as "removed" and then adds a TX log entry if passed.
	 * 
	 * @param fileId
	 * @param timestamp
	 * @throws IOException
	 */
	public synchronized void removeBackupFile(final FileId fileId, final long timestamp,
		final boolean commitTxRecord) throws IOException {
		// Timed only for the finer log message.
		final Stopwatch stopwatch = new Stopwatch();
		final FileManifest fm = getFileManifest();
		fm.removeSecureBackupFile(fileId);
		if (commitTxRecord) {
			// Uses the caller's timestamp, whereas truncateBackupFile stamps its record with the
			// current time.
			getTxLog().commitTransaction(new FileRemoved(timestamp, fileId));
		}
		// Decremented whether or not a transaction record was written.
		stats.adjustNumFilesBackedUp(-1);
		if (finer()) {
			log.finer(msg("Done *removing* a backup file - time (ms)=" + stopwatch.stop()
				+ ", fileId=" + fileId + ", commitTxRecord=" + commitTxRecord));
		}
	}

	/**
	 * Marks the entry as "removed" and then adds a truncation TX log entry if passed.
	 * 
	 * @param fileId
	 * @throws IOException
	 */
	public synchronized void truncateBackupFile(final FileId fileId, final boolean commitTxRecord) throws IOException {
		// The truncation is logged with the current time.
		final Stopwatch stopwatch = new Stopwatch();
		final FileManifest fm = getFileManifest();
		// Removal is the same as in removeBackupFile; only the logged transaction type and its
		// timestamp differ.
		fm.removeSecureBackupFile(fileId);
		if (commitTxRecord) {
			final long timestamp = System.currentTimeMillis();
			getTxLog().commitTransaction(new FileTruncated(timestamp, fileId));
		}
		// Like removal, a truncation always lowers the backed-up file count by one.
		stats.adjustNumFilesBackedUp(-1);
		if (finer()) {
			log.finer(msg("Done *truncating* a backup file - time (ms)=" + stopwatch.stop()
				+ ", fileId=" + fileId + ", commitTxRecord=" + commitTxRecord));
		}
	}

	/*-[ Version ]------------------------------------------------------------*/

	public synchronized Version getVersion(final FileId fileId, final long timestamp)
		throws IOException {
		// Null when the file has no version history or no version at exactly this timestamp.
		Version vd = null;
		final VersionHistory versionHistory = getFileManifest().getVersionHistory(fileId);
		if (versionHistory != null) {
			vd = versionHistory.getVersion(timestamp);
		}
		return vd;
	}

	public synchronized Version getLastVersion(final FileId fileId) throws IOException {
		Version vd = null;
		final SecureFileVersion sfv = getFileManifest().getSecureBackupFileVersion(fileId);
		if (sfv != null) {
			vd = sfv.getVersion();
		}
		return vd;
	}

	public synchronized Version getClosestVersion(final FileId fileId, final long timestamp)
		throws IOException {
		// A timestamp of 0 means the latest version, read from the stored file entry instead of
		// the history.
		if (timestamp == 0) {
			return getLastVersion(fileId);
		}
		Version vd = null;
		final VersionHistory versionHistory = getFileManifest().getVersionHistory(fileId);
		if (versionHistory != null) {
			vd = versionHistory.getClosestVersion(timestamp);
		}
		return vd;
	}

	public synchronized Collection<Version> getVersions(final FileId fileId) throws IOException {
		final VersionHistory versionHistory = getFileManifest().getVersionHistory(fileId);
		if (versionHistory != null) {
			return versionHistory.getAllVersions();
		}
		// An unknown file yields an empty list, not null, so callers can iterate without checks.
		return new ArrayList<Version>(0);
	}

	public synchronized VersionSet getVersionSet(final FileId fileId) throws IOException {
		final Collection<Version> versions = getVersions(fileId);
		final VersionSet versionSet = new VersionSet();
		if (versions != null) {
			versionSet.addAll(versions);
		}
		return versionSet;
	}

	/*-[ FileVersion ]--------------------------------------------------------*/

	public synchronized SecureFileVersion getFileVersion(final FileId fileId, final long timestamp)
		throws IOException {
		// Exact-timestamp lookup; the result pairs that version with the file's current backup
		// file.
		SecureFileVersion sfv = null;
		final Version vd = getVersion(fileId, timestamp);
		if (vd != null) {
			sfv = getFileVersion(fileId, vd);
		} else if (finer()) {
			log.finer("Version NOT found for fileId=" + fileId + ", timestamp=" + timestamp);
		}
		return sfv;
	}

	public synchronized SecureFileVersion getClosestFileVersion(final FileId fileId, final long timestamp)
		throws IOException {
		if (timestamp == 0) {
			// With timestamp 0 the stored entry is returned as-is, with its latest version.
			return getFileManifest().getSecureBackupFileVersion(fileId);
		}
		SecureFileVersion sfv = null;
		final Version vd = getClosestVersion(fileId, timestamp);
		if (vd != null) {
			sfv = getFileVersion(fileId, vd);
		} else if (finer()) {
			log.finer("*Closest* Version NOT found for fileId=" + fileId + ", timestamp=" + timestamp);
		}
		return sfv;
	}

	/*-[ Children ]-----------------------------------------------------------*/

	public synchronized SecureFileVersionSet getChildrenFileVersions(final FileId fileId, final long timestamp,
		final boolean includeDeleted) throws IOException {
		// The child list is changed in place by adjustMacVolumes before the versions are resolved.
		final List<FileId> childFileIds = getFileManifest().getChildrenFileIds(fileId);
		if (childFileIds != null && childFileIds.size() > 0) {
			adjustMacVolumes(fileId, childFileIds);
		}
		// Each child is resolved to its closest version at the timestamp and filtered by
		// shouldInclude.
		return getClosestFileVersion(childFileIds, timestamp, includeDeleted);
	}

	/**
	 * This method fakes out the aliased /Mac's OS X Volumes subfolders, so they replace it on the top level in the tree.
	 * 
	 * CAUTION: It removes the Mac aliased root item.
	 * 
	 * @param fileId
	 * @param childFileIds
	 * @throws IOException
	 */
	private final void adjustMacVolumes(final FileId fileId, final List<FileId> childFileIds) throws IOException {
		// At the root, each Volumes folder under "/" is lifted up. Example: root children [A, /]
		// with / holding only [Volumes] and Volumes holding [V1, V2] become [A, V1, V2]; if / also
		// held usr, / stays and the result is [A, /, V1, V2].
		if (FileId.ROOT_ID.equals(fileId)) {

			// Iterates over a copy because childFileIds gets entries added and removed inside the
			// loop.
			final List<FileId> copy = new ArrayList<FileId>(childFileIds);
			for (final FileId rootLevelFileId : copy) {
				// root level item is "/" or its legacy id
				if (FileId.SLASH_ID.equals(rootLevelFileId) || FileId.SLASH_ID_LEGACY.equals(rootLevelFileId)) {
					// get the Volumes subfolders of that slash and add those as ROOT-level items.
					final List<FileId> slashesChildFileIds = getFileManifest().getChildrenFileIds(rootLevelFileId);
					if (slashesChildFileIds != null) {
						final List<FileId> additional = new ArrayList<FileId>();
						// Counts Volumes entries under "/" in both id forms, so "/" is dropped
						// only when every child it has is a Volumes folder.
						int numVolumes = 0;
						for (final FileId slashChildFileId : slashesChildFileIds) {
							if (FileId.VOLUMES_ID.equals(slashChildFileId)
								|| FileId.VOLUMES_ID_LEGACY.equals(slashChildFileId)) {
								numVolumes++;
								final List<FileId> volumeChildFileIds = getFileManifest().getChildrenFileIds(
									slashChildFileId);
								if (volumeChildFileIds != null) {
									additional.addAll(volumeChildFileIds);
								}
							}
						}
						if (additional.size() > 0) {
							childFileIds.addAll(additional);
							// this root-level slash folder contains ONLY Volumes
							// (nothing else but the Volumes folder)
							// so remove it.
							if (slashesChildFileIds.size() == numVolumes) {
								childFileIds.remove(rootLevelFileId);
							}
						}
					}
				}
			}

		} else if (FileId.SLASH_ID.equals(fileId) || FileId.SLASH_ID_LEGACY.equals(fileId)) { // is it in slash folder?
			// Below "/", Volumes entries are removed so their contents, already shown at root
			// level, do not appear twice.
			final Iterator<FileId> iterator = childFileIds.iterator();
			while (iterator.hasNext()) {
				final FileId childFileId = iterator.next();
				if (FileId.VOLUMES_ID.equals(childFileId) || FileId.VOLUMES_ID_LEGACY.equals(childFileId)) {
					iterator.remove();
				}
			}
		}
	}

	public synchronized SecureFileVersionSet getClosestFileVersion(final Collection<FileId> fileIds, final long timestamp,
		final boolean includeDeleted) throws IOException {
		final SecureFileVersionSet fileVersionSet = new SecureFileVersionSet();
		// A null or empty collection gives an empty set.
		if (fileIds != null && fileIds.size() > 0) {
			for (final FileId fileId : fileIds) {
				final SecureFileVersion fileVersion = getClosestFileVersion(fileId, timestamp);
				if (shouldInclude(fileVersion, includeDeleted)) {
					fileVersionSet.add(fileVersion);
				} else if (finer()) {
					log.finer("Skipping deleted fileVersion=" + fileVersion);
				}
			}
		}
		return fileVersionSet;
	}

	private boolean shouldInclude(final IFileVersion fileVersion, final boolean includeDeleted) {
		if (fileVersion != null) {
			// Null is always excluded; a non-deleted version is always included; a deleted one
			// only when includeDeleted is true.
			final boolean deleted = fileVersion.getVersion().isDeleted();
			return !deleted || (includeDeleted && deleted);
		}
		return false;
	}

	/*-[ Search ]-------------------------------------------------------------*/

	public synchronized SecureFileVersionSet searchForFileVersions(final String searchRegex, final long timestamp,
		final boolean includeDeleted, final Blowfish128 cipher) throws IOException, CryptoException {
		final SecureFileVersionSet fileVersionSet = new SecureFileVersionSet();

		final Collection<SecureFileVersion> fileVersions = getFileManifest().getFileVersionsBySourcePath(searchRegex,
			true, cipher);
		// With timestamp 0 the matches returned by the search are used directly; otherwise each
		// match is re-resolved to its closest version at the timestamp before filtering.
		if (timestamp == 0) {
			// fileVersions represents the version @ last backup!
			for (final SecureFileVersion fileVersion : fileVersions) {
				if (shouldInclude(fileVersion, includeDeleted)) {
					fileVersionSet.add(fileVersion);
				}
			}
		} else {
			for (final SecureFileVersion fileVersion : fileVersions) {
				final SecureFileVersion secureFileVersion = getClosestFileVersion(fileVersion.getFileId(), timestamp);
				if (shouldInclude(secureFileVersion, includeDeleted)) {
					fileVersionSet.add(secureFileVersion);
				}
			}
		}
		return fileVersionSet;
	}

	/*-[ FileContents (recursive combination of fileversion & children) ]------*/

	public synchronized FileContents getFileContents(final FileId fileId, final long timestamp,
		final boolean includeDeleted) throws IOException {
		// If the starting version is excluded, the returned contents hold nothing beyond the file
		// id.
		final FileContents contents = new FileContents(fileId);
		final SecureFileVersion fileVersion = getClosestFileVersion(fileId, timestamp);
		if (shouldInclude(fileVersion, includeDeleted)) {
			addFileContents(contents, fileVersion, timestamp, includeDeleted);
		} else if (finer()) {
			log.finer("getFileContents(): Skipping deleted fileVersion=" + fileVersion);
		}
		return contents;
	}

	/**
	 * Recursively adds file versions for this file and all of its children. A deleted file version is replaced by its
	 * closest non-deleted version, if any.
	 * 
	 * @param contents
	 * @param fileVersion
	 * @param timestamp
	 * @param includeDeleted
	 * @throws IOException
	 */
	private void addFileContents(final FileContents contents, SecureFileVersion fileVersion, final long timestamp,
		final boolean includeDeleted) throws IOException {

		final FileId fileId = fileVersion.getFileId();

		// A deleted version is swapped for the closest non-deleted version at or near its
		// timestamp, paired with the current backup file; if none exists the file is left out but
		// its children are still walked.
		if (!fileVersion.getVersion().isDeleted()) {
			contents.addToContents(fileVersion);
		} else {
			final VersionHistory vh = getFileManifest().getVersionHistory(fileId);
			final Version lastNonDeletedVersion = vh != null
							? vh.getClosestNonDeletedVersion(fileVersion.getTimestamp())
							: null;
			if (lastNonDeletedVersion != null) {
				// add the non-deleted verison of this file!
				contents.addToContents(new SecureFileVersion(fileVersion.getBackupFile(), lastNonDeletedVersion));
			}
		}

		// Search children
		final SecureFileVersionSet children = getChildrenFileVersions(fileId, timestamp, includeDeleted);
		if (children.size() > 0) {
			for (final Object element : children.getFileVersions()) {
				// The loop reuses the parameter to hold each child before recursing.
				fileVersion = (SecureFileVersion) element;
				if (shouldInclude(fileVersion, includeDeleted)) {
					addFileContents(contents, fileVersion, timestamp, includeDeleted);
				} else if (finer()) {
					log.finer("addFileContents(): Skipping deleted fileVersion=" + fileVersion);
				}
			}
		}
	}

	private SecureFileVersion getFileVersion(final FileId fileId, final Version version) throws IOException {
		SecureFileVersion fileVersion = null;
		// Only the latest entry stores the backup file, so any older version is paired with it
		// here.
		final SecureFileVersion entry = getFileManifest().getSecureBackupFileVersion(fileId);
		if (entry != null) {
			// only the last version knows its useful data.
			fileVersion = new SecureFileVersion(entry.getBackupFile(), version);
		} else {
			// Missing entry gives null plus a warning rather than an exception.
			log.warning(msg("BackupFile not found for version - fileId=" + fileId + " " + version));
		}
		return fileVersion;
	}

	/**
	 * Removes one version without a transaction record and returns the backup file read before the
	 * removal, or null if the file has no entry.
	 */
	synchronized SecureBackupFile rollbackVersion(final FileId fileId, final long timestamp) throws IOException {
		final FileManifest fm = getFileManifest();
		final FileManifest.FileManifestEntry entry = fm.getEntry(fileId);
		if (entry != null) {
			final SecureFileVersion svf = entry.getSecureFileVersion();
			try {
				final FileHistory fileHistory = fm.getFileHistory(entry.getFileHistoryPointer());
				removeVersion(svf.getBackupFile(), timestamp, fileHistory, false);
			} catch (final FileManifest.FileManifestEntryRemovedException e) {
				// The bad entry was removed; ignore and continue
				log.warning("Bad FMF entry was removed while rolling back a version, ignoring - fileId=" + fileId);
			}
			return svf.getBackupFile();
		}
		return null;
	}

	/**
	 * Removes a single version of a file, saves the modified backup file and adds a TX log entry if passed.
	 * 
	 * @param backupFile
	 * @param timestamp
	 * @param fileHistory
	 * @param commitTxRecord
	 * @throws IOException
	 */
	public synchronized void removeVersion(final SecureBackupFile backupFile, final long timestamp,
		final FileHistory fileHistory, final boolean commitTxRecord) throws IOException {
		// Nothing changes unless a version exists at exactly this timestamp; otherwise only a
		// warning is logged.
		final Version version = fileHistory.getVersionData(timestamp);
		if (version != null) {
			fileHistory.removeVersionData(timestamp);
			// The file manifest is saved before the transaction is committed, keeping the log
			// behind the stored state.
			saveModifiedBackupFile(backupFile, fileHistory);
			if (commitTxRecord) {
				getTxLog().commitTransaction(new VersionRemoved(timestamp, backupFile.getFileId()));
			}
			if (finer()) {
				log.finer(msg("Done removing a version - backupFile=" + backupFile
					+ ", timestamp=" + timestamp + ", " + fileHistory));
			}
		} else {
			log.warning(msg("Failed to find Version during removeVersion! timestamp="
				+ timestamp + ", backupFile=" + backupFile + ", commitTxRecord="
				+ commitTxRecord + ", fileHistory=" + fileHistory));
		}
	}

	public synchronized void removeVersions(final SecureBackupFile backupFile, final FileHistory fileHistory,
		final Collection<VersionData> vdsToRemove, final boolean commitTxRecords) throws IOException {
		// All versions are removed and the file saved once, then one VersionRemoved record is
		// written per removed entry using its own timestamp.
		fileHistory.removeVersionDatas(vdsToRemove);
		saveModifiedBackupFile(backupFile, fileHistory);
		if (commitTxRecords) {
			final TransactionLog txLog = getTxLog();
			final FileId fileId = backupFile.getFileId();
			for (final VersionData vd : vdsToRemove) {
				txLog.commitTransaction(new VersionRemoved(vd.getTimestamp(), fileId));
			}
		}
		if (finer()) {
			log.finer(msg("Done removing versions - backupFile=" + backupFile + ", #versions removed="
				+ vdsToRemove.size() + ", commitTxRecords=" + commitTxRecords + ", " + fileHistory));
		}
	}

	private void saveModifiedBackupFile(final SecureBackupFile backupFile, final FileHistory fileHistory)
		throws IOException {
		// If versions remain, the backup file is stored with the newest remaining one and the file
		// manifest committed; if none remain, the file entry is removed and the backed-up count
		// drops by one.
		final Version lastVersion = fileHistory.getLastVersionData();
		if (lastVersion != null) {
			// save the backup file with its remaining last version
			final SecureFileVersion svf = new SecureFileVersion(backupFile, fileHistory.getLastVersionData());
			getFileManifest().saveSecureBackupFileVersionAndFileHistory(svf, fileHistory);
			getFileManifest().commit();
		} else {
			// this existing version was removed but there are no remaining versions so remove the backup file!
			log.fine(msg("Last version was removed so removing backup file for " + backupFile));
			getFileManifest().removeSecureBackupFile(backupFile.getFileId());
			stats.adjustNumFilesBackedUp(-1);
		}
	}

	/*-[ Manifest Validation ]------------------------------------------------*/

	public synchronized void manifestValidated(final long timestamp) throws IOException {
		// Clearing first means the validation record is the first entry in the log afterwards.
		getTxLog().clear();
		getTxLog().commitTransaction(new ManifestValidated(timestamp));
		if (finer()) {
			log.finer(msg("Manifest Validated!"));
		}
	}

	public synchronized void addMissingParents(final List<MissingParentItem> missingParents) throws IOException,
		CryptoException {
		final FileManifest fmf = getFileManifest();
		for (final MissingParentItem item : missingParents) {
			final SecureFileVersion svf = item.getSecureFileVersion();
			// Parents already in the file manifest are skipped, so existing entries are never
			// overwritten here.
			if (!fmf.contains(svf.getFileId())) {
				log.info(msg("Saving missing parent - " + svf));
				final boolean newFile = fmf.saveSecureBackupFileVersionData(svf, item.getVersionData());
				if (newFile) {
					stats.adjustNumFilesBackedUp(1);
				}
			}
		}
	}

	public synchronized void buildMissingParentItems(final List<MissingParentItem> missingParents,
		final BackupFile child, final Blowfish128 blowfish128) throws IOException, CryptoException {
		// Each call adds the nearest missing parent, then recurses with that parent as the new
		// child, so the list ends up ordered from nearest parent upward.
		final MissingParentResult result = buildMissingParent(mgr.getBackupId(), child, blowfish128);
		if (result == null) {
			return;
		}
		missingParents.add(result.getItem());
		// A null parent path means the top was reached; the next level would be ROOT, which is
		// never added.
		if (result.getParentPath() != null) {
			buildMissingParentItems(missingParents, result.getBackupFile(), blowfish128);
		}
	}

	public static MissingParentResult buildMissingParent(final BackupId backupId, final BackupFile child,
		final Blowfish128 blowfish128) throws CryptoException {
		// Resource files yield no parent item.
		if (FileStat.isResourceFile(child.getFileType())) {
			log.finer("buildMissingParent(): " + backupId + " Ignoring resource file. " + child.getFileId());
			return null;
		}

		// A child directly under ROOT needs no placeholder parent.
		if (child.getParentFileId().equals(FileId.ROOT_ID)) {
			log.finer("buildMissingParent(): " + backupId + " Ignoring file because missing parent is ROOT. "
				+ child.getFileId());
			return null;
		}

		// if fileId == child's parent file id, that's good (and it is NOT a legacy file id)
		boolean legacy = false;
		// The placeholder is built for the child's parent directory, taken from the child's source
		// path.
		final String path = Path.getSafePath(Path.getParentPath(child.getSourcePath()));

		// Tries the current id scheme first, then the legacy one; if neither matches, the child's
		// recorded parent id wins so the placeholder still links to the child.
		FileId fileId = FileId.getFileId(path);
		if (!fileId.equals(child.getParentFileId())) {
			// if fileId == child's parent file id, that's good (and it is a legacy file id)
			final FileId tmpFileId = FileId.getFileIdLegacy(path);
			if (tmpFileId.equals(child.getParentFileId())) {
				log.fine("buildMissingParent(): " + backupId
					+ " legacy fileId matches child's parentFileId! Using tmpFileId="
					+ tmpFileId + " instead of fileId=" + fileId);
				// The legacy flag makes the grandparent id below use the legacy scheme as well.
				legacy = true;
				fileId = tmpFileId;
			} else {
				log.warning("buildMissingParent(): " + backupId
					+ " fileId DOES NOT MATCH child's parentFileId! actual="
					+ fileId + ", child=" + child + ", USING child's parent file id!");
				fileId = child.getParentFileId();
			}

		}
		String parentPath = null;
		final String tmp = Path.getParentPath(path);
		if (tmp != null) {
			parentPath = Path.getSafePath(tmp);
		}
		final FileId parentFileId;
		// With no further parent path, the placeholder hangs directly off ROOT.
		if (parentPath == null) {
			parentFileId = FileId.ROOT_ID;
		} else if (legacy) {
			parentFileId = FileId.getFileIdLegacy(parentPath);
		} else {
			parentFileId = FileId.getFileId(parentPath);
		}
		// The same file type value is used for both the BackupFile and its Version.
		final byte fileType = 1;
		final BackupFile bf = new BackupFile(fileId, parentFileId, fileType, path);

		final MD5 md5 = new MD5();
		// The checksum covers the path string, since the placeholder has no content.
		md5.update(path);
		final MD5Value srcChecksum = new MD5Value(md5.getValue());
		final FileHistory fh = new FileHistory(fileId);

		// One clock read is used for both time arguments so they match.
		final long now = System.currentTimeMillis();
		final Version version = new Version(now, now, 0L, srcChecksum, fileType);
		// An empty block array, so the placeholder version references no data blocks.
		final VersionData versionData = fh.newVersionData(version, (short) 4, -1L, new long[0]);
		fh.addVersionData(versionData);

		final FileVersion fv = new FileVersion(bf, version);

		// Encrypted with the supplied cipher before being handed out.
		final SecureFileVersion svf = new SecureFileVersion(fv, blowfish128);
		// The result carries both the item to save and the new BackupFile plus parent details
		// needed for the next step up.
		return new MissingParentResult(new MissingParentItem(svf, versionData), bf, parentPath, parentFileId);
	}

	/*-[ Utils ]--------------------------------------------------------------*/

	private String msg(final String msg) {
		// Appends this manifest's toString, which names its manager, to every log message.
		return msg + "; " + this;
	}

	private static boolean fine() {
		return log.isLoggable(Level.FINE);
	}

	private static boolean finer() {
		return log.isLoggable(Level.FINER);
	}

	@Override
	public String toString() {
		final StringBuilder b = new StringBuilder();
		b.append("Manifest[").append(mgr);
		b.append("]");
		return b.toString();
	}

	/*-[ Manifest Manipulation ]-----------------------------------------------*/

	public void dump(final long timestamp, final boolean details, final Blowfish128 cipher128) throws IOException {
		log.info("START dump. details=" + details + ", " + this);
		getTxLog().dumpTL(timestamp);
		getFileManifest().dumpFMF(timestamp, details, cipher128);
		getBlockManifest().dumpBMF(timestamp);
		log.info("DONE dump. details=" + details + ", " + this);
	}

	public void diagnoseBlockManifest(final boolean verifyChecksums, final boolean dumpToCSV,
		final Throttler.ThrottlerInstance ti) throws IOException {
		// The diagnostics id is the target id on a backup target and the source id otherwise;
		// checksum verification is only configured on the source side.
		final long guid = mgr.isBackupTarget() ? mgr.getTargetId() : mgr.getSourceId();
		final BlockManifestDiagnostics diagnostics = new BlockManifestDiagnostics(guid, getBlockManifest());
		diagnostics.setDumpToCSV(dumpToCSV);
		if (!mgr.isBackupTarget()) {
			diagnostics.setVerifyChecksums(verifyChecksums);
		}
		// A null throttler leaves the diagnostics' own default in place.
		if (ti != null) {
			diagnostics.setThrottlerInstance(ti);
		}
		diagnostics.diagnose();
	}

	/*-[ TimeSortedEntry ]----------------------------------------------------*/

	private class TimeSortedEntry implements Comparable<TimeSortedEntry> {

		private final FileId fileId;
		private final long timestamp;

		public TimeSortedEntry(final FileId fileId, final long timestamp) {
			this.fileId = fileId;
			this.timestamp = timestamp;
		}

		// == Comparable ========================================================

		@Override
		public int compareTo(final TimeSortedEntry o) {
			// Orders by timestamp first, then by file id, so two files with the same timestamp are
			// never treated as equal.
			final long tz1 = this.timestamp;
			final long tz2 = o.timestamp;
			// Compares explicitly instead of subtracting, which could overflow for widely
			// separated long values.
			int compare = tz1 < tz2 ? -1 : (tz1 == tz2 ? 0 : 1);
			if (compare == 0) {
				compare = fileId.compareTo(o.fileId);
			}
			return compare;
		}

		// == Misc ==============================================================

		@Override
		public String toString() {
			final StringBuilder b = new StringBuilder();
			b.append("TimeSortedEntry[");
			b.append("fileId = ").append(fileId);
			b.append(", timestamp = ").append(timestamp);
			b.append("]");
			return b.toString();
		}
	}

	/*-[ MissingParentResult ]------------------------------------------------*/

	public static final class MissingParentResult {
		/**
		 * Holds one step of the missing-parent walk; a null parentPath marks the top level, where
		 * parentFileId is ROOT.
		 */
		private final MissingParentItem item;
		private final BackupFile backupFile;
		private final String parentPath;
		private final FileId parentFileId;

		public MissingParentResult(final MissingParentItem item, final BackupFile backupFile, final String parentPath,
			final FileId parentFileId) {
			super();
			this.item = item;
			this.backupFile = backupFile;
			this.parentPath = parentPath;
			this.parentFileId = parentFileId;
		}

		public MissingParentItem getItem() {
			return item;
		}

		public BackupFile getBackupFile() {
			return backupFile;
		}

		public String getParentPath() {
			return parentPath;
		}

		public FileId getParentFileId() {
			return parentFileId;
		}

	}

	/*-[ MissingParentItems ]--------------------------------------------------*/

	public static final class MissingParentItem implements Serializable {
		/**
		 * Pairs a placeholder's encrypted file version with the version data to save alongside it
		 * in addMissingParents.
		 */
		private static final long serialVersionUID = 790354594337128425L;
		private final SecureFileVersion secureFileVersion;
		private final VersionData versionData;

		public MissingParentItem(final SecureFileVersion secureFileVersion, final VersionData versionData) {
			super();
			this.secureFileVersion = secureFileVersion;
			this.versionData = versionData;
		}

		public SecureFileVersion getSecureFileVersion() {
			return secureFileVersion;
		}

		public VersionData getVersionData() {
			return versionData;
		}

	}

}
