/*
 * Logs the start of a version reduction with the keep mark, whether blocks are verified, and the
 * execute hour as a full 4-byte int, 6 custom bytes in all, with no file.
 */
package com.renrilin.backup.manifest.transaction;

import com.renrilin.io.path.FileId;

import java.nio.ByteBuffer;

/**
 * A version reduction of the archive started. Custom bytes: keep block state (1), verify blocks
 * flag (1), execute timestamp in hours (4).
 */
public class VersionReductionStarted extends Transaction implements IVersionReductionTransaction {

	private static final long serialVersionUID = -1950383545452391431L;

	public static final byte TX_TYPE = 9;

	private final byte keepBlockState;
	private final boolean verifyBlocks;
	private final int executeTimestampInHours;

	public VersionReductionStarted(long timestamp, byte keepBlockState, boolean verifyBlocks,
			int executeTimestampInHours) {
		super(TX_TYPE, timestamp, FileId.NULL_ID);
		this.keepBlockState = keepBlockState;
		this.verifyBlocks = verifyBlocks;
		this.executeTimestampInHours = executeTimestampInHours;
	}

	public VersionReductionStarted(ByteBuffer buf) {
		super(buf);
		this.keepBlockState = buf.get();
		// Any non-zero byte reads as true, while writeCustom only ever writes 1 or 0.
		this.verifyBlocks = buf.get() != 0;
		this.executeTimestampInHours = buf.getInt();
	}

	public byte getKeepBlockState() {
		return keepBlockState;
	}

	public boolean isVerifyBlocks() {
		return verifyBlocks;
	}

	public int getExecuteTimestampInHours() {
		return executeTimestampInHours;
	}

	@Override
	protected void writeCustom(ByteBuffer custom) {
		// The order of keep mark, flag and then hour must stay the same as in the reading
		// constructor.
		custom.put(keepBlockState);
		custom.put((byte) (verifyBlocks ? 1 : 0));
		custom.putInt(executeTimestampInHours);
	}

	@Override
	protected String customString() {
		return "keepBlockState=" + keepBlockState + ", verifyBlocks=" + verifyBlocks + ", executeHours="
				+ executeTimestampInHours;
	}
}
