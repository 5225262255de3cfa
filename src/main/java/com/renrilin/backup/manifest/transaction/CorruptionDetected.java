/*
 * Logs a corruption repair about no file, with the count of removed files as an int and the count
 * of bad blocks as a long, 12 custom bytes in all.
 */
package com.renrilin.backup.manifest.transaction;

import com.renrilin.io.path.FileId;

import java.nio.ByteBuffer;

/**
 * Maintenance found corruption and removed files and blocks. Custom bytes: number of files
 * removed (4), number of bad blocks (8).
 */
public class CorruptionDetected extends Transaction {

	private static final long serialVersionUID = 5170916245212427785L;

	public static final byte TX_TYPE = 8;

	private final int numFilesRemoved;
	private final long numBadBlocks;

	public CorruptionDetected(long timestamp, int numFilesRemoved, long numBadBlocks) {
		super(TX_TYPE, timestamp, FileId.NULL_ID);
		this.numFilesRemoved = numFilesRemoved;
		this.numBadBlocks = numBadBlocks;
	}

	public CorruptionDetected(ByteBuffer buf) {
		super(buf);
		// Int before long, the order writeCustom uses; changing the order on one side alone would
		// misread both counts.
		this.numFilesRemoved = buf.getInt();
		this.numBadBlocks = buf.getLong();
	}

	public int getNumFilesRemoved() {
		return numFilesRemoved;
	}

	public long getNumBadBlocks() {
		return numBadBlocks;
	}

	@Override
	protected void writeCustom(ByteBuffer custom) {
		custom.putInt(numFilesRemoved);
		custom.putLong(numBadBlocks);
	}

	@Override
	protected String customString() {
		return "numFilesRemoved=" + numFilesRemoved + ", numBadBlocks=" + numBadBlocks;
	}
}
