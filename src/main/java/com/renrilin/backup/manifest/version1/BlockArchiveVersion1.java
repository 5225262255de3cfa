/*
 * Pairs a block manifest, the index of block records, with a data file holding the block bytes,
 * presenting both as one IBlockArchive. Most calls go straight to the manifest; open, close,
 * clear, delete, exists and length act on both files. Adding a record first appends its bytes to
 * the end of the data file and stores that offset in the record, then hands the record to the
 * manifest. Reading takes length and offset from the manifest and reads those bytes from the data
 * file, marking the block removed when its stored length is out of range. compact and
 * getNumberOfRecordsToCompact are not supported and throw.
 */
package com.renrilin.backup.manifest.version1;

import com.renrilin.backup.manifest.BackupBlock;
import com.renrilin.backup.manifest.BlockManifestRuntimeException;
import com.renrilin.backup.manifest.BlockManifestVerify;
import com.renrilin.backup.manifest.BlockRecord;
import com.renrilin.backup.manifest.CompactStats;
import com.renrilin.backup.manifest.IBlockArchive;
import com.renrilin.backup.manifest.IBlockManifest;
import com.renrilin.backup.save.BackupData;
import com.renrilin.crypto.MD5;
import com.renrilin.exception.DebugException;
import com.renrilin.io.ControlException;
import com.renrilin.io.DataFile;
import com.renrilin.io.DataFileClosedException;
import com.renrilin.io.FileLockException;
import com.renrilin.io.IDataFile;
import com.renrilin.io.ProgressControl;
import com.renrilin.utils.LangUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class BlockArchiveVersion1 implements IBlockArchive, IBlockManifestVersion1 {
  private static final Logger log = Logger.getLogger(BlockArchiveVersion1.class.getName());

  /**
   * The index side, holding one record per block with its data-file offset and length.
   */
  private final BlockManifestVersion1 blockManifest;
  /**
   * Holds the raw block bytes, appended in the order blocks are added.
   */
  private final DataFile blockDataFile;

  /**
   * Construct the BlockArchive, containing both its index (bmf) and data files.
   */
  public BlockArchiveVersion1(final String blockManifestPath, final String blockDataFilePath) {
    blockManifest = new BlockManifestVersion1(blockManifestPath);
    blockDataFile = new DataFile(blockDataFilePath);
  }

  @Override
  public final void setModifiedHandler(final IBlockManifest.IBlockManifestHandler handler) {
    blockManifest.setModifiedHandler(handler);
  }

  @Override
  public final IDataFile open() throws FileNotFoundException, FileLockException, IOException {
    // The manifest is opened before the data file, and the manifest is returned as the archive's
    // data file handle.
    DataFile.open(blockManifest);
    DataFile.open(blockDataFile);

    return blockManifest;
  }

  /** {@inheritDoc} */
  @Override
  public final void close() {
    DataFile.close(blockManifest);
    DataFile.close(blockDataFile);
  }

  @Override
  public final void clear() throws IOException {
    blockManifest.clear();
    blockDataFile.clear();
  }

  /**
   * Checks only the manifest; the data file's open state is not tested.
   */
  @Override
  public void checkOpen() throws DataFileClosedException {
    blockManifest.checkOpen();
  }

  @Override
  public final boolean delete() {
    // The && short-circuits, so the data file is not deleted if deleting the manifest returns
    // false.
    return blockManifest.delete() && blockDataFile.delete();
  }

  @Override
  public final boolean exists() {
    return blockManifest.exists() && blockDataFile.exists();
  }

  @Override
  public final File getPath() {
    return blockManifest.getPath();
  }

  /**
   * Sums the on-disk sizes of both files.
   */
  @Override
  public final long length() {
    return blockManifest.getPath().length() + blockDataFile.getPath().length();
  }

  @Override
  public final boolean canWrite() {
    // Only the manifest's path is tested for write access.
    return blockManifest.getPath().canWrite();
  }

  @Override
  public void reset() throws IOException {
    // Resets only the manifest; the data file is left as is.
    blockManifest.reset();
  }

  @Override
  public void resetBlockNumber() {
    blockManifest.resetBlockNumber();
  }

  @Override
  public final void truncateRecords(final long numberToRemove) throws IOException {
    // Truncation methods here change only the manifest; the data file shrinks only through
    // truncateBlockDataFile, so callers keep the two aligned.
    blockManifest.truncateRecords(numberToRemove);
  }

  @Override
  public void truncateAfterBlockNumber(final long blockNumber) throws IOException {
    blockManifest.truncateAfterBlockNumber(blockNumber);
  }

  @Override
  public synchronized void truncateFromBlockNumber(final long blockNumber) throws IOException {
    blockManifest.truncateFromBlockNumber(blockNumber);
  }

  @Override
  public void truncateBlockDataFile(final long size) throws IOException {
    blockDataFile.truncate(size);
  }

  @Override
  public long getBlockDataFileLength() {
    return blockDataFile.length();
  }

  @Override
  public final long getBlockDataFileSize() {
    return blockDataFile.getContentsSize();
  }

  @Override
  public final boolean isLocked() {
    return blockManifest.isLocked();
  }

  @Override
  public void addBlockRecord(final BlockRecord blockRecord) throws IOException {
    // The record must be a BackupData, or the cast throws ClassCastException; its bytes are
    // written first so the offset is set before the manifest stores the record.
    addBackupData((BackupData) blockRecord);
    blockManifest.addBlockRecord(blockRecord);
  }

  @Override
  public void addExistingBlockRecord(final BlockRecord blockRecord) throws IOException {
    addBackupData((BackupData) blockRecord);
    blockManifest.addExistingBlockRecord(blockRecord);
  }

  private void addBackupData(final BackupData backupData) throws IOException {
    final ByteBuffer dataBuffer = backupData.getDataBuffer();
    final int rem = dataBuffer.remaining();
    // Example: a declared backup length of 4096 with 4000 bytes remaining throws before anything
    // is written.
    if (backupData.getBackupLength() != rem) {
      throw new BlockManifestRuntimeException("Backup length DOES NOT MATCH actual remaining!! backupData="
          + backupData);
    }
    final DataFile bdf = blockDataFile;
    // Appends at the current data size, so each block's bytes follow the previous block's.
    final long bdfPosition = bdf.getDataSize();
    bdf.write(dataBuffer, bdfPosition);
    backupData.setBdfPosition(bdfPosition);
  }

  @Override
  public final boolean containsBlock(final long blockNumber) throws IOException {
    return blockManifest.containsBlock(blockNumber);
  }

  @Override
  public byte[] generateChecksum() throws IOException {
    return blockManifest.generateChecksum();
  }

  @Override
  public void populateChecksum(final MD5 md5) throws IOException {
    blockManifest.populateChecksum(md5);
  }

  /** {@inheritDoc} */
  @Override
  public final void dumpBMF(final long timestamp) throws IOException {
    blockManifest.dumpBMF(timestamp);
  }

  /** {@inheritDoc} */
  @Override
  public final void dumpBMF(final String ext) throws IOException {
    blockManifest.dumpBMF(ext);
  }

  /** {@inheritDoc} */
  @Override
  public final void dumpHeader(final Logger log, final OutputStream out) throws IOException {
    blockManifest.dumpHeader(log, out);
  }

  @Override
  public BlockRecord getBlockRecordIndex(final long blockNum) throws IOException {
    return blockManifest.getBlockRecordIndex(blockNum);
  }

  /**
   * Unlike getBlockRecordIndex, this returns the full BackupBlock.
   */
  @Override
  public BlockRecord getBlockRecord(final long blockNum) throws IOException {
    return getBackupBlock(blockNum);
  }

  @Override
  public BlockRecord getBlockRecordForRecordNum(final long recordNum) throws IOException {
    return getBackupBlockForRecordNum(recordNum);
  }

  @Override
  public final BackupBlock getBackupBlock(final long blockNum) throws IOException {
    return blockManifest.getBackupBlock(blockNum);
  }

  @Override
  public final BackupBlock getBackupBlockForRecordNum(final long recordNum) throws IOException {
    return blockManifest.getBackupBlockForRecordNum(recordNum);
  }

  @Override
  public final long getLastBlockNum() throws IOException {
    return blockManifest.getLastBlockNum();
  }

  @Override
  public long getNextBlockNum() throws IOException {
    return blockManifest.getNextBlockNum();
  }

  @Override
  public long getNumSlots() {
    return blockManifest.getNumSlots();
  }

  @Override
  public final long getNumRecords() {
    return blockManifest.getNumRecords();
  }

  @Override
  public final byte[] getSourceBlocks(final long startRecordNum, final int numRecords) throws IOException {
    return blockManifest.getSourceBlocks(startRecordNum, numRecords);
  }

  @Override
  public final long getTotalBackupLength() throws IOException {
    return blockManifest.getTotalBackupLength();
  }

  @Override
  public long getNumberOfNonRemovedRecords() throws IOException {
    return blockManifest.getNumberOfNonRemovedRecords();
  }

  @Override
  public final synchronized long getNumberOfRecordsToCompact() throws IOException {
    throw new UnsupportedOperationException("BlockArchiveVersion1.getNumberOfRecordsToPrune() is NOT SUPPORTED!");
  }

  /**
   * Mark the specified block as removed.
   * 
   * @return true if the block was removed
   */
  @Override
  public final boolean removeBlock(final long blockNumber) throws IOException {
    return blockManifest.removeBlock(blockNumber);
  }

  @Override
  public boolean removeBlockForRecordNumber(final long recordNumber) throws IOException {
    return blockManifest.removeBlockForRecordNumber(recordNumber);
  }

  /**
   * A deep verify runs BlockManifestVerify over the whole archive; otherwise only the manifest
   * verifies itself.
   */
  @Override
  public final long verify(final boolean deep, final ProgressControl control) throws IOException {
    if (deep) {
      return BlockManifestVerify.verify(this, control);
    } else {
      return blockManifest.verify(deep, control);
    }
  }

  @Override
  public final BackupData getBackupData(final long blockNumber) throws IOException {
    // Returns null when the manifest has no block for the number.
    final BackupBlock block = blockManifest.getBackupBlock(blockNumber);
    if (block != null) {
      return getBackupData(block);
    } else {
      return null;
    }
  }

  @Override
  public final BackupData getBackupDataForRecordNumber(final long recordNumber) throws IOException {
    final BackupBlock block = blockManifest.getBackupBlockForRecordNum(recordNumber);
    return getBackupData(block);
  }

  private BackupData getBackupData(final BackupBlock block) throws IOException {
    // A removed block yields a placeholder, and the data file is not read.
    if (block.isRemoved()) {
      return BackupData.newRemovedBlock(block.getBlockNumber());
    } else {
      final int backupLength = block.getBackupLength();
      // Valid lengths run from 1 to 5242880 inclusive; for example 0 or 6000000 take this branch.
      if (backupLength < 1 || backupLength > 5242880) {
        // invalid length: mark the block removed instead of reading its data
        if (log.isLoggable(Level.WARNING)) {
          final DebugException d = new DebugException(
              "BlockArchiveVersion1.getBackupData(): INVALID BLOCK LENGTH! backupLength=" + backupLength + ", block="
                  + block + ", " + this);
          log.log(Level.WARNING, d.getMessage(), d);
        }
        // Reading has a side effect here: the manifest marks the block removed, so later reads
        // return the placeholder directly.
        blockManifest.removeBlock(block.getBlockNumber());
        return BackupData.newRemovedBlock(block.getBlockNumber());
      }

      // Reads exactly backupLength bytes starting at the block's stored data-file offset.
      final byte[] data = blockDataFile.getBytes(block.getBackupLength(), block.getBdfPosition());
      return new BackupData(block, ByteBuffer.wrap(data));
    }
  }

  @Override
  public long getNumRecordsAtEndForLength(final long backupDataLength) throws IOException {
    return blockManifest.getNumRecordsAtEndForLength(backupDataLength);
  }

  @Override
  public void compact(final CompactBlocksRule pruneRule, final CompactStats stats, final ProgressControl control)
      throws ControlException, IOException {
    // Compaction is not done at this level; any call throws.
    throw new UnsupportedOperationException("BlockArchiveVersion1.compact() is NOT SUPPORTED! See MultiBlockArchive.compact()");
  }

  @Override
  public void markAsKeep(final long blockNumber, final byte keepState) throws IOException {
    blockManifest.markAsKeep(blockNumber, keepState);
  }

  @Override
  public long removeReductionBlocks(final byte keepState, final ProgressControl control) throws IOException {
    return blockManifest.removeReductionBlocks(keepState, control);
  }

  @Override
  public void writeBlockRecordForRecordNumber(final BlockRecord blockRecord, final long recordNum) throws IOException {
    blockManifest.writeBlockRecordForRecordNumber(blockRecord, recordNum);
  }

  @Override
  public final String toString() {
    final StringBuilder buffer = new StringBuilder();
    buffer.append(LangUtils.getClassShortName(getClass())).append("@").append(hashCode()).append("[ ");
    buffer.append("blockManifest = ").append(blockManifest);
    buffer.append(", blockDataFile = ").append(blockDataFile);
    buffer.append("]");
    return buffer.toString();
  }
}
