/*
 * BlockArchive keeps backup blocks in two files under one directory: a manifest ("cpbmf") of block
 * records, reachable by block number or by record number, and a data file ("cpbdf") holding each
 * block's bytes at a stored position. Reads look up the record in the manifest and then fetch the
 * bytes from the data file. A BadBlockException during that fetch removes the record from the
 * manifest. Writes store the bytes in the data file before adding the record to the manifest.
 * Compaction asks a CompactBlocksRule whether to run, then slides live blocks toward the start of
 * the data file into gaps left by removed blocks and truncates the file. open() opens both files
 * and close() closes both; many methods are synchronized on the archive instance.
 */
package com.renrilin.backup.manifest;

import com.renrilin.backup.manifest.maintenance.ArchiveMaintenanceJob;
import com.renrilin.backup.save.BackupData;
import com.renrilin.crypto.MD5;
import com.renrilin.exception.DebugException;
import com.renrilin.io.ControlException;
import com.renrilin.io.DataFile;
import com.renrilin.io.DataFileClosedException;
import com.renrilin.io.FileLockException;
import com.renrilin.io.FileUtility;
import com.renrilin.io.IDataFile;
import com.renrilin.io.ProgressControl;
import com.renrilin.utils.ByteArray;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.MathUtils;
import com.renrilin.utils.Stopwatch;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class BlockArchive implements IBlockArchive {

	private static final Logger	log	= Logger.getLogger(BlockArchive.class.getName());

	/**
	 * Holds the block records and their state, including each block's position in the data file;
	 * the only place blocks are looked up or removed.
	 */
	private final BlockManifest	blockManifest;
	/**
	 * Holds the block bytes; it is only reached through positions taken from manifest records.
	 */
	private final BlockDataFile	blockDataFile;

	private final File			parentPath;

	/**
	 * Builds both file paths by appending fixed names to path; no file is opened here, and
	 * initialBlockNumber goes only to the manifest.
	 */
	public BlockArchive(String path, long initialBlockNumber) {
		this.parentPath = new File(path);
		String bmfPath = path + "/" + "cpbmf";
		String bdfPath = path + "/" + "cpbdf";
		blockManifest = new BlockManifest(bmfPath, initialBlockNumber);
		blockDataFile = new BlockDataFile(bdfPath);
	}

	public final void setModifiedHandler(IBlockManifest.IBlockManifestHandler handler) {
		blockManifest.setModifiedHandler(handler);
	}

	/**
	 * Opens the manifest before the data file and returns the manifest as the handle for the pair.
	 */
	public final IDataFile open() throws FileNotFoundException, FileLockException, IOException {
		DataFile.open(blockManifest);
		DataFile.open(blockDataFile);
		return blockManifest;
	}

	public final void close() {
		DataFile.close(blockManifest);
		DataFile.close(blockDataFile);
	}

	public final void clear() throws IOException {
		blockManifest.clear();
		blockDataFile.clear();
	}

	public void checkOpen() throws DataFileClosedException {
		blockManifest.checkOpen();
		blockDataFile.checkOpen();
	}

	/**
	 * Because && short-circuits, the data file is not deleted when the manifest delete fails. The
	 * directory is removed only if it is empty afterwards, and the result is true only when every
	 * attempted deletion succeeded.
	 */
	public final boolean delete() {
		boolean filesDeleted = blockManifest.delete() && blockDataFile.delete();
		if (FileUtility.isEmptyDirectory(parentPath)) {
			filesDeleted = parentPath.delete() && filesDeleted;
		}
		return filesDeleted;
	}

	public final boolean exists() {
		return blockManifest.exists() && blockDataFile.exists();
	}

	public final File getPath() {
		return parentPath;
	}

	public void reset() throws IOException {
		blockManifest.reset();
	}
	
	public void resetBlockNumber() throws IOException {
		blockManifest.resetBlockNumber();
	}

	/**
	 * Sum of both files' on-disk sizes, as reported by File.length.
	 */
	public final long length() {
		return (blockManifest.getPath().length())
				+ (blockDataFile.getPath().length());
	}

	public final boolean canWrite() {
		// Only the manifest file is checked for write permission.
		return blockManifest.getPath().canWrite();
	}

	public final synchronized void truncateRecords(long numberToRemove) throws IOException {
		blockManifest.truncateRecords(numberToRemove);
	}

	public final synchronized void truncateAfterBlockNumber(long blockNumber) throws IOException {
		blockManifest.truncateAfterBlockNumber(blockNumber);
	}

	public long getBlockDataFileLength() {
		return blockDataFile.length();
	}

	public final synchronized long getBlockDataFileSize() {
		return blockDataFile.getContentsSize();
	}

	public final boolean isLocked() {
		return blockManifest.isLocked();
	}

	public final synchronized void addBlockRecord(final BlockRecord blockRecord) throws IOException {
		// The cast requires blockRecord to also be a BackupData, else ClassCastException. The data
		// is stored before the manifest record is added, so the record is never added if the data
		// write throws.
		blockDataFile.addBackupData((BackupData) blockRecord);
		blockManifest.addBlockRecord(blockRecord);
	}

	public final synchronized void addExistingBlockRecord(final BlockRecord blockRecord) throws IOException {
		blockDataFile.addBackupData((BackupData) blockRecord);
		blockManifest.addExistingBlockRecord(blockRecord);
	}

	public final synchronized boolean containsBlock(long blockNum) throws IOException {
		return blockManifest.containsBlock(blockNum);
	}

	public final synchronized byte[] generateChecksum() throws IOException {
		return blockManifest.generateChecksum();
	}

	public final synchronized void populateChecksum(final MD5 md5) throws IOException {
		blockManifest.populateChecksum(md5);
	}

	public final void dumpBMF(final long idNumber) throws IOException {
		blockManifest.dumpBMF(idNumber);
	}

	public final void dumpBMF(final String label) throws IOException {
		blockManifest.dumpBMF(label);
	}

	public final void dumpHeader(Logger log, final OutputStream out) throws IOException {
		blockManifest.dumpHeader(log, out);
	}

	public BlockRecord getBlockRecordIndex(long blockNum) throws IOException {
		return this.blockManifest.getBlockRecordIndex(blockNum);
	}

	public synchronized BlockRecord getBlockRecord(long blockNum) throws IOException {
		return this.getBackupBlock(blockNum);
	}
	
	public synchronized BlockRecord getBlockRecordForRecordNum(long recordNum) throws IOException {
		return this.getBackupBlockForRecordNum(recordNum);
	}
	
	public final synchronized BackupBlock getBackupBlock(long blockNum) throws IOException {
		// A null record means the block number is unknown, and null is returned.
		BlockRecord blockRecord = this.blockManifest.getBlockRecord(blockNum);
		if (blockRecord != null) {
			try {
				return this.blockDataFile.getBackupBlock(blockRecord);
			} catch (BadBlockException e) {
				// The DebugException and its message are built only when WARNING is loggable.
				if (BadBlockException.log.isLoggable(Level.WARNING)) {
					DebugException d = new DebugException(
							"getBackupBlock(): BadBlockException for " + blockRecord + ".  Removing block. " + e + ", " + this, e);
					BadBlockException.log.log(Level.WARNING, d.getMessage(), d);
				}
				// remove the bad block
				this.blockManifest.removeBlock(blockNum);
				return null;
			}
		}
		// there was no record for that block
		return null;
	}
	
	public final synchronized BackupBlock getBackupBlockForRecordNum(long recordNum) throws IOException {
		// Unlike the lookup by block number, the record is not checked for null here.
		BlockRecord blockRecord = this.blockManifest.getBlockRecordForRecordNum(recordNum);
		try {
			return this.blockDataFile.getBackupBlock(blockRecord);
		} catch (BadBlockException e) {
			if (BadBlockException.log.isLoggable(Level.WARNING)) {
				DebugException d = new DebugException(
						"getBackupBlockForRecordNum(): BadBlockException for " + blockRecord + ".  Removing block. " + e + ", " + this, e);
				BadBlockException.log.log(Level.WARNING, d.getMessage(), d);
			}
			// remove the bad block
			this.blockManifest.removeBlockForRecordNumber(recordNum);
			// Instead of null, a removed-block placeholder with the same block number is returned,
			// so scans by record number still get one entry per record.
			return BackupBlock.newRemovedBlock(blockRecord.getBlockNumber());
		}
	}

	public final synchronized long getLastBlockNum() throws IOException {
		return blockManifest.getLastBlockNum();
	}

	public final synchronized long getNextBlockNum() throws IOException {
		return blockManifest.getNextBlockNum();
	}

	public final synchronized long getNumSlots() {
		return blockManifest.getNumSlots();
	}

	public final synchronized long getNumRecords() {
		return blockManifest.getNumRecords();
	}

	public final synchronized byte[] getSourceBlocks(long startRecordNum, int numRecords) throws IOException {
		// 34 bytes per record fit 8 (block number) + 4 (length) + 4 (weak checksum) + 16 (strong
		// checksum) + 1 (state) + 1 (type), so a strong checksum of another length would not fit.
		// For example, 3 records need 102 bytes.
		ByteBuffer buf = ByteBuffer.allocate(34 * numRecords);
		final long end = startRecordNum + numRecords;
		// notice that for this method only, both real blocks and 'removed' blocks are considered valid here. 
		for (long recordNum = startRecordNum; recordNum < end; recordNum++) {

			// Removed placeholders are written like real blocks, so the output always has
			// numRecords entries in record order.
			BackupBlock bb = this.getBackupBlockForRecordNum(recordNum);
			buf.putLong(bb.getBlockNumber());
			buf.putInt(bb.getSourceLength());
			buf.putInt(bb.getSourceWeakChecksum());
			buf.put(bb.getSourceStrongChecksum().array());
			buf.put(bb.getState());
			buf.put(bb.getType());
		}
		return buf.array();
	}

	/**
	 * Adds up the backup lengths of non-removed records only; per-block overhead and the header of
	 * the data file are not counted.
	 */
	public final synchronized long getTotalBackupLength() throws IOException {
		long result = 0L;
		final long endRecords = this.blockManifest.getNumRecords();
		for (long recordNum = 0; recordNum < endRecords; recordNum++) {
			BlockRecord blockRecord = this.blockManifest.getBlockRecordForRecordNum(recordNum);
			if (!blockRecord.isRemoved()) {
				int backupLength = this.blockDataFile.getBackupLength(blockRecord);
				result += backupLength;
			}
		}
		return result;
	}

	public long getNumberOfNonRemovedRecords() throws IOException {
		return blockManifest.getNumberOfNonRemovedRecords();
	}

	/**
	 * Counts removed records not yet marked -3 (the state compact() gives them) and checks that
	 * live blocks' data positions strictly ascend in record order. Compaction only moves blocks
	 * toward the start in that same order, so an out-of-order sequence returns 0, and the percent
	 * rule then declines to compact. Example: positions 100, 200, 150 stop at 150, because 150 <=
	 * 200.
	 */
	public final synchronized long getNumberOfRecordsToCompact() throws IOException {
		Stopwatch st = new Stopwatch(); //for logging
		//count the removed records and confirm the bdf positions are ascending
		long lastBdfPosition = -1;
		// Starting at -1 lets a first live block at position 0 pass the ordering check.
		int numToCompact = 0;
		final long numRecords = this.blockManifest.getNumRecords();
		for (long i = 0; i < numRecords; i++) {
			BlockRecord block = this.blockManifest.getBlockRecordForRecordNum(i);
			if (block.isRemoved() && block.getState() != -3) {
				numToCompact++;
			}
			long bdfPosition = block.getBdfPosition();
			if (!block.isRemoved() && bdfPosition > -1) {
				//compare with last bdf position
				if (bdfPosition <= lastBdfPosition) {
					//somehow we already have a higher bdf position
					DebugException d = new DebugException(
							"BDF POSITION OUT OF ORDER! block=" + block + ", lastBdfPosition=" + lastBdfPosition + ", " + this);
					log.log(Level.WARNING, d.getMessage(), d);
					return 0;
				}
				lastBdfPosition = bdfPosition;
			}

		}
		log.info("Done getting #records to compact (and confirming BDF position sequence)." + " - time(ms)=" + st.stop()
				+ ", numToCompact=" + numToCompact + ", " + this);
		return numToCompact;
	}

	public final synchronized boolean removeBlock(long blockNumber) throws IOException {
		return blockManifest.removeBlock(blockNumber);
	}

	public final synchronized boolean removeBlockForRecordNumber(long recordNumber) throws IOException {
		return blockManifest.removeBlockForRecordNumber(recordNumber);
	}

	/**
	 * A contents check runs BlockManifestVerify against the whole archive; otherwise only the
	 * manifest verifies itself.
	 */
	public final synchronized long verify(boolean contents, ProgressControl control) throws IOException {
		if (contents) {
			return BlockManifestVerify.verify(this, control);
		} else {
			return blockManifest.verify(contents, control);
		}
	}

	/**
	 * @return A BackupData block corresponding to the blockNumber specified.
	 */
	public final synchronized BackupData getBackupData(final long blockNumber) throws IOException {
		// get the block record
		final BlockRecord block = this.blockManifest.getBlockRecord(blockNumber);
		// Null is returned both for an unknown block number and for a bad block, whose record is
		// then removed.
		if (block != null) {
			try {
				// get the block data
				return this.blockDataFile.getBackupData(block);
			} catch (BadBlockException e) {
				if (BadBlockException.log.isLoggable(Level.WARNING)) {
					DebugException d = new DebugException(
							"getBackupData(): BadBlockException for " + block + ".  Removing block. " + e + ", " + this, e);
					BadBlockException.log.log(Level.WARNING, d.getMessage(), d);
				}
				// remove the bad block
				this.blockManifest.removeBlock(blockNumber);
				return null;
			}
		}
		return null;
	}
	
	
	/**
	 * @return A BackupData block corresponding to the recordNumber specified.
	 */
	public final synchronized BackupData getBackupDataForRecordNumber(long recordNumber) throws IOException {
		// get the block record
		BlockRecord block = this.blockManifest.getBlockRecordForRecordNum(recordNumber);
		// get the block data
		try {
			// On a bad block, the record is removed and a removed placeholder is returned.
			// compact() sees this placeholder as removed and reclaims its space in the same pass.
			return this.blockDataFile.getBackupData(block);
		} catch (BadBlockException e) {
			if (BadBlockException.log.isLoggable(Level.WARNING)) {
				DebugException d = new DebugException(
						"getBackupDataForRecordNumber(): BadBlockException for " + block + ".  Removing block. " + e + ", " + this, e);
				BadBlockException.log.log(Level.WARNING, d.getMessage(), d);
			}
			// remove the bad block
			this.blockManifest.removeBlockForRecordNumber(recordNumber);
			return BackupData.newRemovedBlock(block.getBlockNumber());
		}
	}

	/**
	 * Runs only when the rule agrees. It walks the records in order, keeping endOfLast, the end of
	 * the last kept block. Each live block that fits entirely into the gap before it is rewritten
	 * at endOfLast. Finally the data file is truncated at endOfLast.
	 */
	public final synchronized void compact(final CompactBlocksRule compactRule, final CompactStats stats,
			final ProgressControl control) throws ControlException, IOException {
		//make sure we should really be compacting
		boolean shouldCompact = compactRule.shouldCompact(this, stats);
		if (!shouldCompact) {
			log.finer("COMPACT:: Should compact is false, skipping. compactRule=" + compactRule + ", " + this);
			// When skipping, this progress type is advanced by the full record count, as if every
			// record had been walked.
			if (control instanceof ArchiveMaintenanceJob.Step4ProgressControl) {
				//adjust the progress by all the records
				((ArchiveMaintenanceJob.Step4ProgressControl) control).adjustNumCompleted(getNumRecords());
			}
			return;
		}
		// One MD5 instance is reused; it is re-initialised for each block.
		MD5 md5 = new MD5();
		final long originalDataSize = this.blockDataFile.getDataSize();
		final long originalContentsSize = this.blockDataFile.getContentsSize();

		log.info("COMPACT:: START compactRule=" + compactRule + ", " + this);
		Stopwatch st = new Stopwatch(); //for logging

		//walk over the records and move blocks toward the beginning of the file into any holes left by removed blocks.
		//The first hole is the end of the header.
		long firstHole = this.blockDataFile.getHeaderSize();
		long endOfLast = firstHole;
		final long numRecords = this.getNumRecords();
		for (long recordNum = 0; recordNum < numRecords; recordNum++) {
			control.increment();
			// check() may throw ControlException, which leaves the loop before the truncate at the
			// end; blocks already moved keep their updated manifest positions.
			control.check();
			stats.appendNumBlocksCompleted(1);
			BackupData block = this.getBackupDataForRecordNumber(recordNum);
			long bdfPosition = block.getBdfPosition();
			//if the record has been marked as removed then chuck it!
			if (block.isRemoved() || bdfPosition <= -1) {
				if (block.getState() != -3) {
					stats.appendNumBlocksCompacted(1);
					//the block is marked as compacted so we won't do this for awhile
					this.blockManifest.setStateForRecordNumber(recordNum, (byte) -3);
				}
			} //otherwise check it and possibly move it
			else {
				// The MD5 of the block's data is compared with its stored backup checksum. A
				// mismatch removes the record and skips to the next one without advancing
				// endOfLast, so the block's bytes are reclaimed like a removed block's.
				if (compactRule.isChecksumBlocks()) {
					//TODO: make this multi threaded!!
					md5.init();
					md5.update(block.getDataBuffer().array());
					boolean valid = ByteArray.equals(block.getBackupChecksum().array(), md5.getValue());
					if (!valid) {
						log.warning("BLOCK INVALID! Removing - block=" + block + ", " + this);
						this.removeBlockForRecordNumber(recordNum);
						stats.appendNumBlocksFailedChecksum(1);
						continue;
					}
				}
				//determine the space we have to work with since the end of the last block;
				// if that space could fit this block then move the block over there
				final int spaceNeeded = 53 + block.getBackupLength();
				final long hole = (bdfPosition - endOfLast);
				if (hole >= spaceNeeded) {
					bdfPosition = endOfLast;
					this.blockDataFile.storeBackupData(block, bdfPosition);
					// The manifest is repointed only after the data is rewritten at the new
					// position.
					this.blockManifest.setBdfPostionForRecordNumber(recordNum, bdfPosition);
				}
				endOfLast = bdfPosition + spaceNeeded;
			}
		}
		//truncate the data file to the end of the last block
		this.blockDataFile.truncate(endOfLast);
		final long bytesRemoved = originalContentsSize - this.blockDataFile.getContentsSize();
		stats.appendBytesRemoved(bytesRemoved);
		log.info("COMPACT:: DONE time(ms)=" + st.stop() + ", bytesRemoved=" + bytesRemoved
				+ "; BDF truncated to endOfLast=" + endOfLast
				+ ", originalDataSize=" + originalDataSize
				+ ", originalContentsSize=" + originalContentsSize
				+ ", stats=" + stats
				+ ", " + this);
	}

	public synchronized void markAsKeep(long blockNumber, byte keepState) throws IOException {
		this.blockManifest.markAsKeep(blockNumber, keepState);
	}

	public synchronized long removeReductionBlocks(byte keepState, ProgressControl control) throws IOException {
		return this.blockManifest.removeReductionBlocks(keepState, control);
	}

	@Override
	public final String toString() {
		final StringBuilder buffer = new StringBuilder();
		buffer.append("BlockArchive[");
		buffer.append("blockManifest = ").append(this.blockManifest);
		buffer.append(", blockDataFile = ").append(this.blockDataFile);
		buffer.append("]");
		return buffer.toString();
	}

	/**
	 * Base for compaction rules. checksumBlocks starts true, so compact() verifies each live
	 * block's MD5 unless a caller turns it off.
	 */
	public static abstract class ACompactRule implements CompactBlocksRule {
		private boolean	checksumBlocks	= true;

		public boolean isChecksumBlocks() {
			return this.checksumBlocks;
		}

		public void setChecksumBlocks(boolean checksumBlocks) {
			this.checksumBlocks = checksumBlocks;
		}

		@Override
		public String toString() {
			final StringBuilder buffer = new StringBuilder();
			buffer.append(LangUtils.getClassShortName(this.getClass())).append("@").append(this.hashCode()).append("[ ");
			buffer.append("checksumBlocks = ").append(checksumBlocks);
			buffer.append("]");
			return buffer.toString();
		}
	}

	/**
	 * An allowed scrap of 0.0 compacts as soon as any record needs compacting and its ratio is
	 * above zero.
	 */
	public final static class CompactBlocksNowRule extends CompactBlocksPercentScrapRule {
		public CompactBlocksNowRule() {
			super(CompactBlocksPercentScrapRule.NO_SCRAP);
		}
	}

	public static class CompactBlocksPercentScrapRule extends ACompactRule {
		/**
		 * FORCE_COMPACT makes shouldCompact return true without scanning records, even for an
		 * empty archive; NO_SCRAP allows no scrap.
		 */
		public static final double	FORCE_COMPACT	= -1.0;
		public static final double	NO_SCRAP		= 0.0;
		private double				percentScrapAllowed;

		public CompactBlocksPercentScrapRule(double percentScrapAllowed) {
			super();
			this.percentScrapAllowed = percentScrapAllowed;
		}

		/**
		 * Apart from FORCE_COMPACT, an empty archive never compacts. Otherwise it compacts only
		 * when numToCompact > 0 and the ratio from MathUtils.getRatio(numToCompact, numRecords)
		 * exceeds percentScrapAllowed. A 0 from the position-order check therefore also means no
		 * compaction.
		 */
		public boolean shouldCompact(IBlockArchive blockArchive, CompactStats stats) throws IOException {
			//an allowed scrap value of FORCE_COMPACT means there is no concern about having to 
			// read each record just to see if they are removed, so skip that.
			if (this.percentScrapAllowed == FORCE_COMPACT) {
				//no stats will be kept in the CompactStats, as we don't scan for them
				log.info("COMPACT:: RULE: FORCE_COMPACT, " + blockArchive.getPath());
				return true;
			}

			//but otherwise, if there are no records, don't compact.
			long numRecords = blockArchive.getNumRecords();
			if (numRecords > 0) {
				Stopwatch st = new Stopwatch(); //for logging

				//the allowed scrap may be a true percent if we are not being forced
				final long numToCompact = blockArchive.getNumberOfRecordsToCompact();
				final double percentScrap = MathUtils.getRatio(numToCompact, numRecords);
				boolean compact = ((numToCompact > 0) && (percentScrap > this.percentScrapAllowed));
				if (!compact) {
					// When compaction is declined, the pending count is still reported through the
					// stats.
					stats.appendNumBlocksToCompact(numToCompact);
				}
				log.info("COMPACT:: RULE: time(ms)=" + st.stop()
						+ ", compact=" + compact
						+ ", percentScrap=" + percentScrap
						+ ", percentScrapAllowed=" + percentScrapAllowed
						+ ", numRecords=" + numRecords
						+ ", numToCompact=" + numToCompact
						+ ", " + blockArchive.getPath());
				return compact;
			}
			log.info("COMPACT:: RULE: No records, don't compact. " + blockArchive.getPath());
			return false;
		}

		@Override
		public String toString() {
			final StringBuilder buffer = new StringBuilder();
			buffer.append(super.toString());
			buffer.append(", percentScrapAllowed = ").append(this.percentScrapAllowed);
			// Appends a second "]" after the one already closed by the parent's toString.
			buffer.append("]");
			return buffer.toString();
		}
	}

	/**
	 * Overwrites the manifest entry at a record number; the data file is not touched.
	 */
	public void writeBlockRecordForRecordNumber(BlockRecord blockRecord, long recordNumber) throws IOException {
		this.blockManifest.writeBlockRecordForRecordNumber(blockRecord, recordNumber);
	}
}
