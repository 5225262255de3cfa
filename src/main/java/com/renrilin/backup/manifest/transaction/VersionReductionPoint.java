/*
 * Logs a resume point of a version reduction: the header fileId holds the last file reduced, and
 * the 12 custom bytes hold the entry span, the keep mark and the execute hour. The hour is kept in
 * 3 big-endian bytes, so only values up to 2^24 - 1 (16777215 hours) survive.
 */
package com.renrilin.backup.manifest.transaction;

import com.renrilin.io.path.FileId;

import java.nio.ByteBuffer;

/**
 * A resume point of a running version reduction: the last file reduced and the span of file
 * manifest entries covered. Custom bytes: starting entry number (4), number of entries (4), keep
 * block state (1), execute timestamp in hours (3, unsigned).
 */
public class VersionReductionPoint extends Transaction implements IVersionReductionTransaction {

	private static final long serialVersionUID = -4624196930683340735L;

	public static final byte TX_TYPE = 2;

	private final int startingEntryNumber;
	private final int numberOfEntries;
	private final byte keepBlockState;
	private final int executeTimestampInHours;

	public VersionReductionPoint(long timestamp, FileId lastFileId, int startingEntryNumber, int numberOfEntries,
			byte keepBlockState, int executeTimestampInHours) {
		super(TX_TYPE, timestamp, lastFileId);
		this.startingEntryNumber = startingEntryNumber;
		this.numberOfEntries = numberOfEntries;
		this.keepBlockState = keepBlockState;
		// Masking to 24 bits drops the higher bits, so the object holds the same value that a
		// round trip through the bytes gives.
		this.executeTimestampInHours = executeTimestampInHours & 0xFFFFFF;
	}

	public VersionReductionPoint(ByteBuffer buf) {
		super(buf);
		this.startingEntryNumber = buf.getInt();
		this.numberOfEntries = buf.getInt();
		this.keepBlockState = buf.get();
		// Rebuilds the 3-byte hour with each byte masked to stay unsigned: bytes 0x01, 0x11, 0x70
		// give 65536 + 4352 + 112 = 70000.
		int hours = (buf.get() & 0xFF) << 16;
		hours |= (buf.get() & 0xFF) << 8;
		hours |= (buf.get() & 0xFF);
		this.executeTimestampInHours = hours;
	}

	public int getStartingEntryNumber() {
		return startingEntryNumber;
	}

	public int getNumberOfEntries() {
		return numberOfEntries;
	}

	public byte getKeepBlockState() {
		return keepBlockState;
	}

	public int getExecuteTimestampInHours() {
		return executeTimestampInHours;
	}

	@Override
	protected void writeCustom(ByteBuffer custom) {
		custom.putInt(startingEntryNumber);
		custom.putInt(numberOfEntries);
		custom.put(keepBlockState);
		// Writes the high, middle and low bytes of the masked hour; 70000 becomes 0x01, 0x11,
		// 0x70.
		custom.put((byte) (executeTimestampInHours >>> 16));
		custom.put((byte) (executeTimestampInHours >>> 8));
		custom.put((byte) executeTimestampInHours);
	}

	@Override
	protected String customString() {
		return "startingEntryNumber=" + startingEntryNumber + ", numberOfEntries=" + numberOfEntries
				+ ", keepBlockState=" + keepBlockState + ", executeHours=" + executeTimestampInHours;
	}
}
