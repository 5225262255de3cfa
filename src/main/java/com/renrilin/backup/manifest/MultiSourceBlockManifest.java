/*
 * Joins a chain of source block manifests into one manifest, with one "cpbmf" file per pointer
 * folder. An optional block lookup cache follows its life cycle: reset clears the cache, close
 * closes it and delete deletes it, each after the parent step. New block numbers come from the
 * latest pointer only.
 */
package com.renrilin.backup.manifest;

import java.io.IOException;

public final class MultiSourceBlockManifest extends MultiBlockManifest<ISourceBlockManifest> implements ISourceBlockManifest {

  /**
   * Stays null until setBlockLookupCache is called; each use checks for null first.
   */
  private BlockLookupCache blockLookupCache;

  public MultiSourceBlockManifest(String manifestPath) {
    super(manifestPath);
  }

  public void setBlockLookupCache(BlockLookupCache blockLookupCache) {
    this.blockLookupCache = blockLookupCache;
  }

  @Override
  public final synchronized void reset() throws IOException {
    super.reset();
    if (blockLookupCache != null) {
      blockLookupCache.clear();
    }
  }

  @Override
  public final void close() {
    super.close();
    if (blockLookupCache != null) {
      blockLookupCache.close();
    }
  }

  @Override
  public final synchronized boolean delete() {
    boolean d = super.delete();
    if (blockLookupCache != null) {
      blockLookupCache.delete();
    }
    // The result reflects only the manifest deletion, not the cache's.
    return d;
  }

  @Override
  protected final Pointer newPointer(long blockNumber, String path) {
    ISourceBlockManifest bmf = new SourceBlockManifest(path + "/" + "cpbmf", blockNumber);
    return new Pointer(path, blockNumber, bmf);
  }

  @Override
  public final synchronized long getNewBlockNum() throws IOException {
    Pointer pointer = getOpenLatestPointer();
    if (pointer != null) {
      return pointer.blockManifest.getNewBlockNum();
    }
    else {
      // With no latest pointer there is nowhere to take a number from, so this throws instead of
      // returning one.
      throw new BlockManifestRuntimeException("BMF-ERROR: getNewBlockNum(): UNEXPECTED! Latest pointer is NULL! " + this);
    }
  }

  @Override
  public final synchronized SourceBlock getSourceBlock(long blockNumber) throws IOException {
    Pointer pointer = getOpenPointer(blockNumber);
    if (pointer != null) {
      return pointer.blockManifest.getSourceBlock(blockNumber);
    }
    else {
      logNullPointer("getSourceBlock(): blockNumber=" + blockNumber);
    }
    return null;
  }

  @Override
  public final synchronized SourceBlock getSourceBlockForRecordNum(long overallRecordNum) throws IOException {
    RecordLocator recordLocator = findRecordNumber(overallRecordNum);
    return recordLocator.pointer.blockManifest.getSourceBlockForRecordNum(recordLocator.recordNumberInPointer);
  }

  public final synchronized long getNumSkipped() throws IOException {
    Pointer[] pointers = getOpenCopyOfPointers();
    long numSkipped = 0;
    for (int i = 0; i < pointers.length; i++) {
      Pointer pointer = pointers[i];
      // Only pointers backed by a SourceBlockManifest add to the count; any other implementation
      // adds nothing.
      if (pointer.blockManifest instanceof SourceBlockManifest) {
        numSkipped += ((SourceBlockManifest) pointer.blockManifest).getNumSkipped();
      }
    }
    return numSkipped;
  }
}
