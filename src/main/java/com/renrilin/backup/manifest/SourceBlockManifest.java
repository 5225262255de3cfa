/*
 * Keeps per-block source records in fixed-size slots of a block manifest file and hands out new
 * block numbers. Each 26-byte record holds the source length, a weak checksum, an MD5 checksum, a
 * state byte and a type byte. fillRecord encodes a record and getBlockRecordForRecordNum decodes
 * one. Removal only sets the state byte to -2, and decoding marks such blocks as removed. An
 * optional BlockLookupCache is cleared, closed or deleted alongside the manifest.
 */
package com.renrilin.backup.manifest;

import com.renrilin.crypto.MD5Value;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.logging.Logger;

/**
 * Manifest of the blocks of a source file.
 * <p>Record fields: sourceLength = int, sourceWeak = int, sourceMD5 = [MD5#16],
 * state = byte, type = byte.
 */
public final class SourceBlockManifest extends BlockManifest implements ISourceBlockManifest {
	private static final int SOURCE_LENGTH_SIZE = 4;
	private static final int SOURCE_WEAK_SIZE = 4;
	private static final int SOURCE_MD5_SIZE = 16;
	private static final int STATE_SIZE = 1;
	private static final int TYPE_SIZE = 1;
	/**
	 * 4 + 4 + 16 + 1 + 1 = 26 bytes per record.
	 */
	public static final int RECORD_SIZE = SOURCE_LENGTH_SIZE + SOURCE_WEAK_SIZE + SOURCE_MD5_SIZE + STATE_SIZE + TYPE_SIZE;

	private static final int SOURCE_LENGTH_COL = 0;
	private static final int SOURCE_WEAK_COL = SOURCE_LENGTH_COL + SOURCE_LENGTH_SIZE;
	private static final int SOURCE_MD5_COL = SOURCE_WEAK_COL + SOURCE_WEAK_SIZE;
	private static final int STATE_COL = SOURCE_MD5_COL + SOURCE_MD5_SIZE;
	/**
	 * Byte offsets within a record: 0, 4, 8, 24 and 25.
	 */
	private static final int TYPE_COL = STATE_COL + STATE_SIZE;

	/**
	 * Room for 10000 records, which is 260000 bytes.
	 */
	private static final int ALLOCATE_SIZE = 10000 * RECORD_SIZE;

	private BlockLookupCache blockLookupCache;
	/**
	 * -1 means the counter has not yet been seeded from the file; resetBlockNumber sets it back to
	 * -1.
	 */
	private long newBlockNumber = -1;

	public SourceBlockManifest(String path, long initialBlockNumber) {
		super(path, ALLOCATE_SIZE, RECORD_SIZE, initialBlockNumber);
	}

	public void setBlockLookupCache(BlockLookupCache blockLookupCache) {
		this.blockLookupCache = blockLookupCache;
	}

	@Override
	public synchronized void reset() throws IOException {
		super.reset();
		if (blockLookupCache != null) {
			blockLookupCache.clear();
			blockLookupCache.delete();
		}
	}

	@Override
	public synchronized void resetBlockNumber() throws IOException {
		super.resetBlockNumber();
		newBlockNumber = -1;
	}

	@Override
	protected void cleanup() {
		super.cleanup();
		if (blockLookupCache != null) blockLookupCache.close();
	}

	@Override
	public boolean delete() {
		boolean d = super.delete();
		if (blockLookupCache != null) blockLookupCache.delete();
		return d;
	}

	/**
	 * Seeds once from the last stored block number, then pre-increments on each call. With no
	 * blocks the first result is 1; with a last block of 41, calls return 42, 43 and so on.
	 */
	public final synchronized long getNewBlockNum() throws IOException {
		if (newBlockNumber == -1) {
			long lastBlockNum = getLastBlockNum();
			if (lastBlockNum == -1) {
				newBlockNumber = 0;
			} else {
				newBlockNumber = lastBlockNum;
			}
		}
		return ++newBlockNumber;
	}
	
	@Override
	protected void fillRecord(BlockRecord blockRecord) {
		SourceBlock sourceBlock = (SourceBlock)blockRecord;
		
		writeRecordBuffer.clear();
		writeRecordBuffer.putInt(sourceBlock.getSourceLength());
		writeRecordBuffer.putInt(sourceBlock.getSourceWeakChecksum());
		writeRecordBuffer.put(sourceBlock.getSourceStrongChecksum().array());
		writeRecordBuffer.put(sourceBlock.getState());
		writeRecordBuffer.put(sourceBlock.getType());
		// Flipped so the encoded record can be read from position 0.
		writeRecordBuffer.flip();
	}
	
	@Override
	protected BlockRecord newRemovedRecord(long blockNumber) throws IOException {
		return SourceBlock.newRemovedBlock(blockNumber);
	}

	public final synchronized SourceBlock getSourceBlock(long blockNumber) throws IOException {
		return (SourceBlock)super.getBlockRecord(blockNumber);
	}
	
	public final synchronized SourceBlock getSourceBlockForRecordNum(long recordNumber) throws IOException {
		return (SourceBlock)getBlockRecordForRecordNum(recordNumber);
	}

	@Override
	public final BlockRecord getBlockRecordForRecordNum(long recordNum) throws IOException {
		// Record numbers outside 0..numRecords-1 yield null rather than throwing.
		if (recordNum >= 0 && recordNum < numRecords) {
            ByteBuffer record = getRecord(recordNum);
            int sourceLen = record.getInt();
            int sourceWeak = record.getInt();
            byte sourceMD5[] = new byte[SOURCE_MD5_SIZE];
            record.get(sourceMD5);
            byte state = record.get();
            byte type = record.get();
			long blockNumber = getBlockNumberFromRecordNumber(recordNum);
            SourceBlock b = new SourceBlock(blockNumber, sourceLen, sourceWeak, new MD5Value(sourceMD5), state, type);
            // -2 marks a removed block
            if (state == -2) {
            	b.removed();
            }
			return b;
		} else {
			return null;
		}
	}

	@Override
	protected final synchronized boolean setStateForRecordNumber(long recordNum, byte state) throws IOException {
		if (recordNum >= 0 && recordNum < numRecords) {
			long recordPosition = getRecordPosition(recordNum);
			// Writes only when the record has a non-negative position; otherwise the method
			// returns false.
			if (recordPosition > -1) {
				super.write(recordPosition + STATE_COL, state);
				return true;
			}
		}
		return false;
	}

	@Override
	protected synchronized byte getStateForRecordNumber(long recordNum) throws IOException {
		if (recordNum >= 0 && recordNum < numRecords) {
			long recordPosition = getRecordPosition(recordNum);
			if (recordPosition > -1) {
				return super.get(recordPosition + STATE_COL);
			}
		}
		// 0 is returned for out-of-range records and for records without a position.
		return 0;
	}

	@Override
	protected boolean remove(long recordNum) throws IOException {
		// Soft delete: the slot stays and only its state becomes -2, which decoding reports as
		// removed.
		return setStateForRecordNumber(recordNum, (byte) -2);
	}

	@Override
	public final void dumpHeader(Logger log, OutputStream out) throws IOException {
		dump(log, out, "blockNumber,sourceLength,sourceWeak,sourceMD5,state");
	}

	@Override
	public String toString() {
		StringBuilder buffer = new StringBuilder();
		buffer.append(super.toString());
		buffer.append("]");
		return buffer.toString();
	}
}
