/*
 * Declares truncation by block number, truncation of the block data file, and counting of trailing
 * records by byte length for a version 1 archive.
 */
package com.renrilin.backup.manifest.version1;

import java.io.IOException;

/**
 * The extra operations of a version 1 (single file, pre-folder) block archive.
 */
public interface IBlockManifestVersion1 {

  /**
   * Removes the records of the block number and all after it.
   */
  public void truncateFromBlockNumber(long blockNumber) throws IOException;

  public void truncateBlockDataFile(long size) throws IOException;

  /**
   * @return how many records at the end of the manifest hold at least the given number of backup
   *         data bytes together
   */
  public long getNumRecordsAtEndForLength(long backupDataLength) throws IOException;

}
