package com.renrilin.backup.manifest;

import java.io.IOException;

/**
 * A block manifest whose records are backup blocks, i.e. the block manifest of a target.
 */
public interface IBackupBlockManifest extends IBlockManifest {

  /**
   * @return the backup block for the block number; a removed block when the block is bad
   */
  public BackupBlock getBackupBlock(long blockNumber) throws IOException;

  /**
   * @return the backup block stored at the record number
   */
  public BackupBlock getBackupBlockForRecordNum(long recordNumber) throws IOException;

  /**
   * @return the source block records of the given record range, in the source block manifest's
   *         record layout, ready to be sent to the source
   */
  public byte[] getSourceBlocks(long startRecordNumber, int numRecords) throws IOException;

}
