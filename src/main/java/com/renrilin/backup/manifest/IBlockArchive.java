package com.renrilin.backup.manifest;

import com.renrilin.backup.save.BackupData;
import com.renrilin.io.ControlException;
import com.renrilin.io.ProgressControl;

import java.io.IOException;

/**
 * <p>
 * A block manifest which also provides the backup data of its blocks and can be compacted.
 * </p>
 */
public interface IBlockArchive extends IBackupBlockManifest {

  /**
   * Compact rule which compacts blocks when it is invoked.
   */
  public final CompactBlocksRule COMPACT_NOW = new BlockArchive.CompactBlocksNowRule();

  /**
   * Compact rule which compacts blocks when greater than 50% of blocks are scrap.
   */
  public final CompactBlocksRule COMPACT_50_PERCENT_SCRAP = new BlockArchive.CompactBlocksPercentScrapRule(0.5);

  /**
   * Compact rule which compacts blocks when greater than 25% of blocks are scrap.
   */
  public final CompactBlocksRule COMPACT_25_PERCENT_SCRAP = new BlockArchive.CompactBlocksPercentScrapRule(0.25);

  /**
   * Provides the current file length of the block data file.
   */
  public long getBlockDataFileLength();

  /**
   * Provides the usable bytes for the block data file, i.e. the file length minus the size of scrap blocks.
   * 
   * @return the block data file length, minus the size of scrap blocks
   */
  public long getBlockDataFileSize() throws IOException;

  /**
   * Provides the amount of backup data this provider has received.
   * 
   * @return the total backup length in bytes
   */
  public long getTotalBackupLength() throws IOException;

  /**
   * Provides the block data for a given block.
   * 
   * @param blockNumber The corresponding {@link BlockRecord}'s index
   * @return The block data
   * @throws IOException If any IO error occurs
   */
  public BackupData getBackupData(long blockNumber) throws IOException;

  /**
   * Provides the block data for a given record number. See {@link BackupData} for more details.
   * 
   * @param recordNumber The {@link BlockRecord}'s record number
   * @return The block data
   * @throws IOException If any IO error occurs
   */
  public BackupData getBackupDataForRecordNumber(long recordNumber) throws IOException;

  /**
   * Provides the number of records available for compacting.
   */
  public long getNumberOfRecordsToCompact() throws IOException;

  /**
   * Tests to see if it is appropriate to compact the IBlockArchive and does so if the rule dictates it.
   * 
   * @param rule the rule to decide whether to compact or not.
   * @param stats the statistics of the compaction
   * @param control A means of controlling the operation. Sending the progress controller the cancel signal will result in an incomplete compaction.
   */
  public void compact(CompactBlocksRule rule, CompactStats stats, ProgressControl control) throws ControlException, IOException;

  /**
   * Decides whether compact() does any work. The interface provides COMPACT_NOW and two
   * scrap-percentage rules created with 0.5 and 0.25. isChecksumBlocks tells compaction whether to
   * take block checksums into account.
   */
  public interface CompactBlocksRule {

    /**
     * Provides the decision whether or not to compact the blocks in an {@link IBlockArchive}.
     * 
     * @param archiveToCompact - the archive to be compacted
     * @param stats - the compaction statistics
     * 
     * @return wether or not it makes sense to compact this archive
     * @throws IOException
     */
    public boolean shouldCompact(IBlockArchive archiveToCompact, CompactStats stats) throws IOException;
    
    /**
     * Indicates whether block checksums will be taken into account when compacting.
     * 
     * @return true only if the user wants checksums checked when compacting
     */
    public boolean isChecksumBlocks();

  }

}
