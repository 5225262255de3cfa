/*
 * Writes and patches the source part shared by both version 1 record layouts. putSourcePart fills
 * the first 34 bytes of the write buffer without flipping, so a subclass fillRecord appends its
 * own fields and then flips. remove patches the state byte and then the first 8 bytes in place.
 */
package com.renrilin.backup.manifest.version1;

import com.renrilin.backup.manifest.BlockManifest;
import com.renrilin.backup.manifest.BlockRecord;
import com.renrilin.backup.manifest.SourceBlock;

import java.io.IOException;

/**
 * What the two version 1 block manifests share: each record starts with the source part
 * (blockNumber = long, sourceLength = int, sourceWeak = int, sourceMD5 = [MD5#16], state = byte,
 * type = byte), and a removed record has the removed state and block number -2.
 */
abstract class ABlockManifestVersion1 extends BlockManifest {

  static final int MD5_SIZE = 16;
  /**
   * 8 + 4 + 4 + 16 = 32, so the state byte is at offset 32 of each record and the type at 33.
   */
  static final int STATE_COL = 8 + 4 + 4 + MD5_SIZE;

  /**
   * Block number stored in a removed record.
   */
  static final long REMOVED_BLOCK_NUMBER = -2L;

  ABlockManifestVersion1(String path, int recordSize) {
    super(path, 10000 * recordSize, recordSize, 0L);
  }

  /**
   * Clears the write buffer and puts the source part of the block into it.
   */
  protected void putSourcePart(SourceBlock block) {
    writeRecordBuffer.clear();
    writeRecordBuffer.putLong(block.isRemoved() ? REMOVED_BLOCK_NUMBER : block.getBlockNumber());
    writeRecordBuffer.putInt(block.getSourceLength());
    writeRecordBuffer.putInt(block.getSourceWeakChecksum());
    writeRecordBuffer.put(block.getSourceStrongChecksum().array());
    writeRecordBuffer.put(block.getState());
    writeRecordBuffer.put(block.getType());
  }

  @Override
  protected synchronized boolean setStateForRecordNumber(long recordNum, byte state) throws IOException {
    // Record numbers out of range write nothing and return false.
    if (recordNum >= 0 && recordNum < numRecords) {
      write(getRecordPosition(recordNum) + STATE_COL, state);
      return true;
    }
    return false;
  }

  @Override
  protected synchronized byte getStateForRecordNumber(long recordNum) throws IOException {
    if (recordNum >= 0 && recordNum < numRecords) {
      return get(getRecordPosition(recordNum) + STATE_COL);
    }
    // Record numbers out of range also give 0, the same as a stored state of 0.
    return 0;
  }

  @Override
  protected boolean remove(long recordNum) throws IOException {
    if (setStateForRecordNumber(recordNum, BlockRecord.REMOVED)) {
      // Runs only after the state write succeeded, so an out-of-range record gets neither change;
      // the -2 overwrites the block number at offset 0.
      writeLong(getRecordPosition(recordNum), REMOVED_BLOCK_NUMBER);
      return true;
    }
    return false;
  }
}
