/*
 * Logs the removal of one bad block, with no file, storing the block number as 8 custom bytes that
 * the reading constructor takes right after the header.
 */
package com.renrilin.backup.manifest.transaction;

import com.renrilin.io.path.FileId;

import java.nio.ByteBuffer;

/**
 * A bad block was removed from the block manifest. Custom bytes: block number (8).
 */
public class BlockRemoved extends Transaction {

	private static final long serialVersionUID = -7360640993218741460L;

	public static final byte TX_TYPE = 5;

	private final long blockNumber;

	public BlockRemoved(long timestamp, long blockNumber) {
		super(TX_TYPE, timestamp, FileId.NULL_ID);
		this.blockNumber = blockNumber;
	}

	public BlockRemoved(ByteBuffer buf) {
		super(buf);
		this.blockNumber = buf.getLong();
	}

	public long getBlockNumber() {
		return blockNumber;
	}

	@Override
	protected void writeCustom(ByteBuffer custom) {
		// This is the only custom field, so the remaining custom bytes stay zero.
		custom.putLong(blockNumber);
	}

	@Override
	protected String customString() {
		return "blockNumber=" + blockNumber;
	}
}
