package com.renrilin.backup.manifest;

import java.io.IOException;

public interface ISourceBlockManifest extends IBlockManifest {

  /**
   * set the block lookup cache
   * 
   * @param blockLookupCache
   */
  public void setBlockLookupCache(BlockLookupCache blockLookupCache);

  /**
   * Get a new block number. This block number will not exist in our lookup.
   * 
   * @return long Returns the next block number to write
   */
  public long getNewBlockNum() throws IOException;

  /**
   * Provides the SourceBlock associated with this blockNumber
   */
  public SourceBlock getSourceBlock(long blockNumber) throws IOException;

  /**
   * Same lookup as getSourceBlock, but addressed by record number in the manifest file instead of
   * by block number.
   */
  public SourceBlock getSourceBlockForRecordNum(long recordNumber) throws IOException;

}
