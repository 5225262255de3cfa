/*
 * Presents a chain of block archives as one archive. Each pointer wraps its own archive in a
 * folder holding "cpbmf" and "cpbdf" files. This class sums sizes and counts across the pointers
 * and routes lookups, by block number or overall record number, to the pointer that owns them.
 * When records are appended it adds a byte limit on the data file to the inherited rule for
 * starting a new pointer.
 */
package com.renrilin.backup.manifest;

import com.renrilin.backup.save.BackupData;
import com.renrilin.io.ControlException;
import com.renrilin.io.ProgressControl;
import com.renrilin.utils.Stopwatch;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.logging.Logger;

public class MultiBlockArchive extends MultiBlockManifest<IBlockArchive> implements IBlockArchive {

	private final static Logger log = Logger.getLogger(MultiBlockArchive.class.getName());

	public final static long DEFAULT_MAX_DATA_FILE_SIZE = 4242538496L; // 3.95GB
	public final static long SMALL_MAX_DATA_FILE_SIZE = 1021313024L; // ~ 1GB

	/**
	 * The maximum number of bytes of the combined data blocks we want to allow.
	 * After we reach this size we start a new BackupArchive.
	 */
	protected long maxBlockDataFileSize = DEFAULT_MAX_DATA_FILE_SIZE;

	public MultiBlockArchive(String manifestPath) {
		super(manifestPath);
	}

	public MultiBlockArchive(String manifestPath, boolean tempMode) {
		super(manifestPath, tempMode);
	}

	public long getMaxBlockDataFileSize() {
		return maxBlockDataFileSize;
	}

	/**
	 * Sets the maximum size of the block data file (BDF).
	 */
	public void setMaxBlockDataFileSize(long maxBlockDataFileSize) {
		// Zero and negative limits are rejected; any positive value is accepted.
		if (maxBlockDataFileSize < 1) {
			throw new BlockManifestRuntimeException("BMF-ERROR: Invalid maxBlockDataFileSize="
					+ maxBlockDataFileSize + ", " + this);
		}
		this.maxBlockDataFileSize = maxBlockDataFileSize;
	}

	@Override
	protected boolean isFolderValid(File folder) {
		String path = folder.getPath();
		File bmfFile = new File(path + "/" + "cpbmf");
		File bdfFile = new File(path + "/" + "cpbdf");
		// A folder counts as an archive only when both its manifest and its data file exist.
		return bmfFile.exists() && bdfFile.exists();
	}

	@Override
	protected Pointer newPointer(long blockNumber, String path) {
		IBlockArchive ba = new BlockArchive(path, blockNumber);
		return new Pointer(path, blockNumber, ba);
	}

	@Override
	public long getBlockDataFileLength() {
		long length = 0;
		Pointer[] pointers = getCopyOfPointers();
		for (int i = 0; i < pointers.length; i++) {
			Pointer pointer = pointers[i];
			length += pointer.blockManifest.getBlockDataFileLength();
		}
		return length;
	}

	@Override
	public long getBlockDataFileSize() throws IOException {
		// The totals here and below are plain sums of each pointer's own value.
		long dataSize = 0;
		Pointer[] pointers = getOpenCopyOfPointers();
		for (int i = 0; i < pointers.length; i++) {
			Pointer pointer = pointers[i];
			dataSize += pointer.blockManifest.getBlockDataFileSize();
		}
		return dataSize;
	}

	@Override
	protected boolean shouldStartAnotherPointer(Pointer pointer, BlockRecord blockRecord, boolean existing) throws IOException {
		// The inherited rule is checked first; the byte limit is only tested when that rule would
		// keep the current pointer.
		boolean reachedLimit = super.shouldStartAnotherPointer(pointer, blockRecord, existing);
		if (!reachedLimit) {
			// Every record reaching this check must be BackupData, or the cast throws
			// ClassCastException.
			BackupData backupData = (BackupData) blockRecord;
			// Example with the default limit 4242538496: a data file at 4000000000 bytes plus a
			// 300000000-byte record gives 4300000000, which is over the limit, so a new pointer is
			// started.
			reachedLimit = pointer.blockManifest.getBlockDataFileSize() + backupData.getBackupLength() > maxBlockDataFileSize;
			// A record that alone exceeds the limit could not fit in any pointer, so it is an
			// error instead of a new pointer.
			if (reachedLimit && backupData.getBackupLength() > maxBlockDataFileSize) {
				throw new BlockManifestRuntimeException("BMF-ERROR: INVALID!!! backup data length > max block data len! "
						+ backupData + "; " + this);
			}
		}
		return reachedLimit;
	}

	@Override
	public synchronized BackupBlock getBackupBlock(long blockNumber) throws IOException {
		// An unknown block number is logged and yields null, not an exception.
		Pointer pointer = getOpenPointer(blockNumber);
		if (pointer != null) {
			return pointer.blockManifest.getBackupBlock(blockNumber);
		}
		else {
			logNullPointer("getBackupBlock(): blockNumber=" + blockNumber);
		}
		return null;
	}


	@Override
	public synchronized BackupBlock getBackupBlockForRecordNum(long overallRecordNum) throws IOException {
		// findRecordNumber maps the overall record number to its pointer and to the record's
		// position inside that pointer.
		RecordLocator recordLocator = findRecordNumber(overallRecordNum);
		return recordLocator.pointer.blockManifest.getBackupBlockForRecordNum(recordLocator.recordNumberInPointer);
	}


	@Override
	public synchronized byte[] getSourceBlocks(long overallStartRecordNum, int numRecordsToGet) throws IOException {
		return getSourceBlocksHelper(overallStartRecordNum, numRecordsToGet);
	}

	private byte[] getSourceBlocksHelper(long overallStartRecordNum, int numRecordsToGet) throws IOException {
		// start holds the overall number of the first record in the pointer being checked.
		long start = 0; // the overall start range of the current pointer
		Pointer[] pointers = getOpenCopyOfPointers();
		// Overall numbering runs from the last pointer in the array toward the first, so overall
		// record 0 is the first record of the last pointer.
		for (int i = pointers.length - 1; i >= 0; i--) {
			Pointer pointer = pointers[i];
			long numRecords = pointer.blockManifest.getNumRecords();
			if (overallStartRecordNum < start + numRecords) {
				// the record num is within this set so get it
				long startRecordNum = overallStartRecordNum - start;
				int limit = (int) (numRecords - startRecordNum);
				// Example: the last pointer has 3 records and the one before it has 5, and 4
				// records are asked for from overall 2. Here limit is 1, so one record comes from
				// position 2 of the 3-record pointer. The recursive call at overall 3 skips that
				// pointer and takes 3 records from position 0 of the 5-record one.
				if (limit >= numRecordsToGet) {
					return pointer.blockManifest.getSourceBlocks(startRecordNum, numRecordsToGet);
				}
				else {
					// use all the records from this pointer and get records from the next pointer
					byte[] first = pointer.blockManifest.getSourceBlocks(startRecordNum, limit);
					byte[] another = new byte[0];
					// With no pointer left, only this pointer's records are returned, so the
					// result can be shorter than asked.
					if (i - 1 >= 0) {
						another = getSourceBlocksHelper(start + numRecords, numRecordsToGet - limit);
					}
					// The two arrays are joined in order, with this pointer's records first.
					ByteBuffer buf = ByteBuffer.allocate(first.length + another.length);
					buf.put(first).put(another);
					return buf.array();
				}
			}
			start += numRecords;
		}

		// UNEXPECTED!
		throw new BlockManifestRuntimeException("BMF-ERROR: UNEXPECTED! Failed to get source contents! "
				+ "overallStartRecordNum=" + overallStartRecordNum + ", numRecordToGet=" + numRecordsToGet);
	}

	@Override
	public long getTotalBackupLength() throws IOException {
		long total = 0;
		Pointer[] pointers = getOpenCopyOfPointers();
		for (int i = 0; i < pointers.length; i++) {
			Pointer pointer = pointers[i];
			total += pointer.blockManifest.getTotalBackupLength();
		}
		return total;
	}


	@Override
	public synchronized BackupData getBackupData(long blockNumber) throws IOException {
		Pointer pointer = getOpenPointer(blockNumber);
		if (pointer != null) {
			return pointer.blockManifest.getBackupData(blockNumber);
		}
		else {
			logNullPointer("getBackupData(): blockNumber=" + blockNumber);
		}
		return null;
	}

	@Override
	public synchronized BackupData getBackupDataForRecordNumber(long overallRecordNum) throws IOException {
		RecordLocator recordLocator = findRecordNumber(overallRecordNum);
		return recordLocator.pointer.blockManifest.getBackupDataForRecordNumber(recordLocator.recordNumberInPointer);
	}

	@Override
	public synchronized long getNumberOfRecordsToCompact() throws IOException {
		long total = 0;
		Pointer[] pointers = getOpenCopyOfPointers();
		for (int i = 0; i < pointers.length; i++) {
			Pointer pointer = pointers[i];
			total += pointer.blockManifest.getNumberOfRecordsToCompact();
		}
		return total;
	}

	@Override
	public final synchronized void compact(IBlockArchive.CompactBlocksRule compactRule, CompactStats stats,
	                                       ProgressControl control) throws ControlException, IOException {
		// The size before compaction is kept only for the closing log line.
		long originalSize = getBlockDataFileSize();
		log.info("COMPACT:: MBA START - compactRule=" + compactRule + ", originalSize=" + originalSize + "; " + this);
		Stopwatch st = new Stopwatch();
		Pointer[] copy = getOpenCopyOfPointers();
		for (int i = 0; i < copy.length; i++) {
			Pointer pointer = copy[i];
			// check() runs before each pointer, so a stop request takes effect between pointers
			// and leaves earlier pointers compacted.
			control.check();
			pointer.blockManifest.compact(compactRule, stats, control);
		}

		log.info("COMPACT:: MBA DONE - time(ms)=" + st.stop() + ", originalSize="
				+ originalSize + ", " + stats + "; " + this);
	}

	@Override
	public String toString() {
		StringBuilder buffer = new StringBuilder();
		buffer.append(super.toString());
		// Adds the limit and the closing bracket after the parent's text.
		buffer.append(", maxBlockDataFileSize = ").append(maxBlockDataFileSize);
		buffer.append("]");
		return buffer.toString();
	}
}
