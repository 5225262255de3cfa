/*
 * Logs the end of a version reduction with its keep mark and execute hour in 5 custom bytes, with
 * no file; unlike VersionReductionPoint, it stores the hour as a full 4-byte int, so no bits are
 * dropped.
 */
package com.renrilin.backup.manifest.transaction;

import com.renrilin.io.path.FileId;

import java.nio.ByteBuffer;

/**
 * A version reduction of the archive completed. Custom bytes: keep block state (1), execute
 * timestamp in hours (4).
 */
public class VersionReductionCompleted extends Transaction implements IVersionReductionTransaction {

	private static final long serialVersionUID = 8416432262302542398L;

	public static final byte TX_TYPE = 3;

	private final byte keepBlockState;
	private final int executeTimestampInHours;

	public VersionReductionCompleted(long timestamp, byte keepBlockState, int executeTimestampInHours) {
		super(TX_TYPE, timestamp, FileId.NULL_ID);
		this.keepBlockState = keepBlockState;
		this.executeTimestampInHours = executeTimestampInHours;
	}

	public VersionReductionCompleted(ByteBuffer buf) {
		super(buf);
		// Reads the keep mark and then the int hour, the order in which writeCustom writes them.
		this.keepBlockState = buf.get();
		this.executeTimestampInHours = buf.getInt();
	}

	public byte getKeepBlockState() {
		return keepBlockState;
	}

	public int getExecuteTimestampInHours() {
		return executeTimestampInHours;
	}

	@Override
	protected void writeCustom(ByteBuffer custom) {
		custom.put(keepBlockState);
		custom.putInt(executeTimestampInHours);
	}

	@Override
	protected String customString() {
		return "keepBlockState=" + keepBlockState + ", executeHours=" + executeTimestampInHours;
	}
}
