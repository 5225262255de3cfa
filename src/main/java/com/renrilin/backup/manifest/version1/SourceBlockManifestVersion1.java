/*
 * Reads and writes the 34-byte source block records of the old source manifest as SourceBlock
 * objects. fillRecord writes only the shared source part and then flips; reads decode the same
 * fields, take the block number from the record number, and use the stored number only to flag
 * removal.
 */
package com.renrilin.backup.manifest.version1;

import com.renrilin.backup.manifest.BlockRecord;
import com.renrilin.backup.manifest.SourceBlock;
import com.renrilin.crypto.MD5Value;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.logging.Logger;

/**
 * Version 1 block manifest of a source (the old single file "~bmf"), kept to read it once while
 * migrating. Each record carries its block number; a removed record has block number -2.
 * <p>
 * Record fields: blockNumber = long, sourceLength = int, sourceWeak = int, sourceMD5 = [MD5#16],
 * state = byte, type = byte.
 */
public class SourceBlockManifestVersion1 extends ABlockManifestVersion1 {

  /**
   * 8 + 4 + 4 + 16 + 1 + 1 = 34 bytes per record.
   */
  public static final int RECORD_SIZE = 8 + 4 + 4 + MD5_SIZE + 1 + 1;

  public SourceBlockManifestVersion1(String path) {
    super(path, RECORD_SIZE);
  }

  @Override
  protected void fillRecord(BlockRecord blockRecord) {
    putSourcePart((SourceBlock) blockRecord);
    // The flip makes the 34 bytes from putSourcePart writable from position 0.
    writeRecordBuffer.flip();
  }

  @Override
  protected BlockRecord newRemovedRecord(long blockNumber) throws IOException {
    return SourceBlock.newRemovedBlock(blockNumber);
  }

  @Override
  public BlockRecord getBlockRecordForRecordNum(long recordNum) throws IOException {
    return getSourceBlockForRecordNum(recordNum);
  }

  public synchronized SourceBlock getSourceBlockForRecordNum(long recordNum) throws IOException {
    // Numbers out of range and unreadable records give null, not a removed block.
    if (recordNum < 0 || recordNum >= numRecords) {
      return null;
    }
    ByteBuffer record = getRecord(recordNum);
    if (record == null) {
      return null;
    }
    long storedBlockNumber = record.getLong();
    int sourceLen = record.getInt();
    int sourceWeak = record.getInt();
    byte[] sourceMD5 = new byte[MD5_SIZE];
    record.get(sourceMD5);
    byte state = record.get();
    byte type = record.get();
    SourceBlock block = new SourceBlock(getBlockNumberFromRecordNumber(recordNum), sourceLen, sourceWeak,
        new MD5Value(sourceMD5), state, type);
    // A stored -2 marks the block removed even when its state byte does not.
    if (storedBlockNumber == REMOVED_BLOCK_NUMBER && !block.isRemoved()) {
      block.removed();
    }
    return block;
  }

  @Override
  public void dumpHeader(Logger log, OutputStream out) throws IOException {
    dump(log, out, "blockNumber,sourceLength,sourceWeak,sourceMD5,state");
  }
}
