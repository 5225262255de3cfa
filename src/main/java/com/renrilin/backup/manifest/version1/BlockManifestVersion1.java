/*
 * Stores target block records as 62-byte records in one file and reads them back as BackupBlock
 * objects. fillRecord builds a whole record in the shared write buffer on top of the source part;
 * reads decode every field in layout order. The block number of a read block comes from its record
 * number, and the stored number is only compared with -2 to flag removal. The scanning methods
 * read one record at a time while holding the object lock.
 */
package com.renrilin.backup.manifest.version1;

import com.renrilin.backup.manifest.BackupBlock;
import com.renrilin.backup.manifest.BlockRecord;
import com.renrilin.backup.manifest.IBackupBlockManifest;
import com.renrilin.crypto.MD5Value;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.logging.Logger;

/**
 * Version 1 block manifest of a target: one file holding every block, each record carrying all
 * the block's fields. A removed record has block number -2.
 * <p>
 * Record fields: blockNumber = long, sourceLength = int, sourceWeak = int, sourceMD5 = [MD5#16],
 * state = byte, type = byte, bdfPosition = long, backupLength = int, backupMD5 = [MD5#16].
 */
public class BlockManifestVersion1 extends ABlockManifestVersion1 implements IBackupBlockManifest {

  /**
   * 8 + 4 + 4 + 16 + 1 + 1 + 8 + 4 + 16 = 62 bytes per record.
   */
  public static final int RECORD_SIZE = 8 + 4 + 4 + MD5_SIZE + 1 + 1 + 8 + 4 + MD5_SIZE;

  /**
   * Offset 34: the backup position follows the 32 source bytes, the state and the type.
   */
  private static final int BDF_POSITION_COL = STATE_COL + 1 + 1;

  public BlockManifestVersion1(String path) {
    super(path, RECORD_SIZE);
  }

  @Override
  public void resetBlockNumber() {
  }

  @Override
  protected void fillRecord(BlockRecord blockRecord) {
    BackupBlock block = (BackupBlock) blockRecord;
    putSourcePart(block);
    writeRecordBuffer.putLong(block.getBdfPosition());
    writeRecordBuffer.putInt(block.getBackupLength());
    writeRecordBuffer.put(block.getBackupChecksum().array());
    // The flip leaves the 62 bytes ready to be written from position 0.
    writeRecordBuffer.flip();
  }

  @Override
  protected BlockRecord newRemovedRecord(long blockNumber) throws IOException {
    return BackupBlock.newRemovedBlock(blockNumber);
  }

  @Override
  public BlockRecord getBlockRecordForRecordNum(long recordNum) throws IOException {
    synchronized (this) {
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
      long bdfPosition = record.getLong();
      int backupLen = record.getInt();
      byte[] backupMD5 = new byte[MD5_SIZE];
      record.get(backupMD5);
      // The block number is derived from the record number; the stored number is used only in the
      // removal check below.
      long blockNumber = getBlockNumberFromRecordNumber(recordNum);
      BackupBlock block = new BackupBlock(blockNumber, sourceLen, sourceWeak, new MD5Value(sourceMD5), state, type,
          bdfPosition, backupLen, new MD5Value(backupMD5));
      // A stored -2 marks the block removed even when its state byte does not.
      if (storedBlockNumber == REMOVED_BLOCK_NUMBER && !block.isRemoved()) {
        block.removed();
      }
      return block;
    }
  }

  @Override
  public synchronized boolean setBdfPostionForRecordNumber(long recordNum, long bdfPosition) throws IOException {
    if (recordNum >= 0 && recordNum < numRecords) {
      writeLong(getRecordPosition(recordNum) + BDF_POSITION_COL, bdfPosition);
      return true;
    }
    return false;
  }

  /**
   * A removed record gets the removed state and block number -2.
   */
  public synchronized BackupBlock getBackupBlock(long blockNumber) throws IOException {
    return (BackupBlock) getBlockRecord(blockNumber);
  }

  public synchronized BackupBlock getBackupBlockForRecordNum(long recordNumber) throws IOException {
    return (BackupBlock) getBlockRecordForRecordNum(recordNumber);
  }

  /**
   * Same 34 byte layout as BlockArchive.getSourceBlocks.
   */
  public synchronized byte[] getSourceBlocks(long startRecordNum, int numRecordsToGet) throws IOException {
    // Always returns 34 bytes per requested record, filling an out-of-range record with a removed
    // block for its number; start 5 with count 3 reads records 5, 6 and 7 into 102 bytes.
    ByteBuffer buf = ByteBuffer.allocate(34 * numRecordsToGet);
    long end = startRecordNum + numRecordsToGet;
    for (long recordNum = startRecordNum; recordNum < end; recordNum++) {
      BackupBlock bb = getBackupBlockForRecordNum(recordNum);
      if (bb == null) {
        bb = BackupBlock.newRemovedBlock(getBlockNumberFromRecordNumber(recordNum));
      }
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
   * Sums the backup lengths of the records that are not removed.
   */
  public synchronized long getTotalBackupLength() throws IOException {
    long total = 0L;
    for (long recordNum = 0; recordNum < numRecords; recordNum++) {
      BackupBlock bb = getBackupBlockForRecordNum(recordNum);
      // Removed and unreadable records add nothing; every record is read, so the cost grows with
      // the size of the manifest.
      if (bb != null && !bb.isRemoved()) {
        total += bb.getBackupLength();
      }
    }
    return total;
  }

  public synchronized long getNumRecordsAtEndForLength(long backupDataLength) throws IOException {
    long length = 0L;
    long count = 0L;
    // Walks back from the last record, counting every record it visits, removed ones too, until
    // the live lengths reach the target. With lengths 100, removed and 300 from the end and a
    // target of 350, the sums run 100, 100, 400, giving 3. A target of 0 gives 0, and a target
    // above the total gives numRecords.
    for (long recordNum = numRecords - 1; recordNum >= 0 && length < backupDataLength; recordNum--) {
      BackupBlock bb = getBackupBlockForRecordNum(recordNum);
      count++;
      if (bb != null && !bb.isRemoved()) {
        length += bb.getBackupLength();
      }
    }
    return count;
  }

  public synchronized void truncateFromBlockNumber(long blockNumber) throws IOException {
    // Truncating after the previous block keeps only the blocks below blockNumber; 10 keeps blocks
    // up to 9.
    truncateAfterBlockNumber(blockNumber - 1);
  }

  @Override
  public void dumpHeader(Logger log, OutputStream out) throws IOException {
    dump(log, out, "blockNumber,bdfPosition,state");
  }
}
