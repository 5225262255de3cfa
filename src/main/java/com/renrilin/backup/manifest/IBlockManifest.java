package com.renrilin.backup.manifest;

import com.renrilin.crypto.MD5;
import com.renrilin.io.IDataFile;
import com.renrilin.io.ProgressControl;

import java.io.IOException;
import java.io.OutputStream;
import java.util.logging.Logger;

/**
 * <p>
 * BlockManifest maintains a record for each block written to disk. The block is referred to by the BlockRecord index (that is, the index it was written to in the backup data
 * file). This index is kept as the BlockRecord blockNumber.
 * </p>
 */
public interface IBlockManifest extends IDataFile {

  /**
   * Sentinel for a missing block. Compare results against this constant rather than a literal.
   */
  public static final long BLOCK_NOT_FOUND = -1;

  /**
   * Removes all blocks from the manifest and truncates it.
   */
  public void clear() throws IOException;

  /**
   * 
   * @return Count of non-null BlockRecords in the file.
   */
  public long getNumRecords() throws IOException;

  /**
   * Not the same count as getNumRecords, which counts only non-null BlockRecords.
   */
  public long getNumSlots() throws IOException;

  public void reset() throws IOException;

  public void resetBlockNumber() throws IOException;

  /**
   * The handler whose blockRemoved is called with the number of a removed block.
   */
  public void setModifiedHandler(IBlockManifestHandler modifiedHandler);

  //
  // Create record methods
  //

  /**
   * Adds a record for a block.
   * 
   * @param blockRecord
   * @throws IOException
   */
  public void addBlockRecord(BlockRecord blockRecord) throws IOException;

  /**
   * Adds a record for a block that already exists on disk (from re-scan)
   * 
   * @param blockRecord
   * @throws IOException
   */
  public void addExistingBlockRecord(BlockRecord blockRecord) throws IOException;

  //
  // Remove Block Methods
  //

  /**
   * Removes the block identified by the provided record number from the cache and sets the appropriate data in the manifest.
   * 
   * @param recordNumber The record number on disk identifying the BlockRecord to remove
   * @return boolean True if the block was removed. False if the block was not found.
   * @throws IOException
   */
  public boolean removeBlockForRecordNumber(long recordNumber) throws IOException;

  /**
   * Removes the block identified by the provided block number from the cache and sets the appropriate data in the manifest.
   * 
   * @param blockNumber The block number identifying the BlockRecord to remove
   * @return boolean True if the block was removed. False if the block was not found.
   * @throws IOException
   */
  public boolean removeBlock(long blockNumber) throws IOException;

  //
  // Query methods
  //

  /**
   * @param blockNumber The block to look for.
   * @return True if the provided block number is associated with a previously used record number.
   * @throws IOException
   */
  public boolean containsBlock(long blockNumber) throws IOException;

  /**
   * Get the block record stored with the provided blockIndex in the lookup. That is, the index representing the block in the backup data file.
   * 
   * @param blockIndex
   * @return BlockRecord or null if we don't have the element
   * @throws IOException
   */
  public BlockRecord getBlockRecordIndex(long blockIndex) throws IOException;

  /**
   * Get the block record corresponding with the provided block number.
   * 
   * @param blockNumber The block number for the {@link BlockRecord} we're looking for.
   * @return {@link BlockRecord} The block record matching the provided block number.
   * @throws IOException
   */
  public BlockRecord getBlockRecord(long blockNumber) throws IOException;

  /**
   * Provides the BlockRecord corresponding with the provided blockRecordNum
   * 
   * @param blockRecordNum The index in the manifest file to start reading the record from.
   * @return BlockRecord the found record
   */
  public BlockRecord getBlockRecordForRecordNum(long blockRecordNum) throws IOException;

  /**
   * Provides the number of non de-referenced blocks, i.e. the number of blocks that are not removed or scrap.
   */
  public long getNumberOfNonRemovedRecords() throws IOException;

  /**
   * Provides the value for the most recently added block.
   * 
   * @return Block number of the most recently added record.
   */
  public long getLastBlockNum() throws IOException;

  public long getNextBlockNum() throws IOException;

  //
  // Set Methods
  //

  public void truncateRecords(long numRecordsToTruncate) throws IOException;

  /**
   * Sets the BlockManifest data fields such that it will starting writing at the block after the provided block number. All elements after this record will be deleted.
   * <p>
   * Removes the blocks after the provided block number from the cache and sets the appropriate data in the manifest.
   * </p>
   * 
   * @param blockNumber
   * @throws IOException
   */
  public void truncateAfterBlockNumber(long blockNumber) throws IOException;

  //
  // Verify Methods
  //

  public long verify(boolean repair, ProgressControl control) throws IOException;

  /**
   * Returns the checksum as bytes. populateChecksum instead feeds the contents into an MD5 the
   * caller owns, so several sources can share one digest.
   */
  public byte[] generateChecksum() throws IOException;

  /**
   * Populate the md5 object with this manifests contents.
   * 
   * @throws IOException
   */
  public void populateChecksum(MD5 md5) throws IOException;

  //
  // Debug methods
  //
  public void dumpHeader(Logger log, OutputStream out) throws IOException;

  /**
   * Dumps records starting at startBlock. The String overload selects records by filter instead.
   */
  public void dumpBMF(long startBlock) throws IOException;

  public void dumpBMF(String filter) throws IOException;

  //
  // Compact methods
  //

  public void markAsKeep(long blockNumberToKeep, byte keepFlag) throws IOException;

  public long removeReductionBlocks(byte removeReductionDataLock, ProgressControl control) throws IOException;

  /**
   * Addressed by record number, the record's position in the manifest file, not by block number.
   * The two differ, as removeBlockForRecordNumber and removeBlock show.
   */
  public void writeBlockRecordForRecordNumber(BlockRecord blockRecord, long recordNumber) throws IOException;

  /**
   * Callback for block removals, registered with setModifiedHandler.
   */
  public interface IBlockManifestHandler {

    public void blockRemoved(long blockNumber);

  }

}
