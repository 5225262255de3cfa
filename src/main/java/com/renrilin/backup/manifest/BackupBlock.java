/*
 * Extends the source-side block with where and how its stored bytes live. A factory builds
 * placeholder removed blocks, and the manifest record string keeps only the number, position and
 * state.
 */
package com.renrilin.backup.manifest;

import com.renrilin.crypto.MD5Value;

/**
 * A block as a target stores it: the source block fields plus the position, length and checksum of
 * the (compressed, encrypted) backup data in the block data file.
 */
public class BackupBlock extends SourceBlock {

	private final int backupLength;
	private final MD5Value backupChecksum;

	public BackupBlock(long blockNumber, int sourceLength, int sourceWeakChecksum, MD5Value sourceStrongChecksum,
			byte state, byte type, long bdfPosition, int backupLength, MD5Value backupChecksum) {
		super(blockNumber, sourceLength, sourceWeakChecksum, sourceStrongChecksum, state, type);
		// bdfPosition is not declared here, so this sets the field inherited from SourceBlock.
		this.bdfPosition = bdfPosition;
		this.backupLength = backupLength;
		// A null checksum is replaced by one built from MD5Value.NULL, so getBackupChecksum never
		// returns null.
		this.backupChecksum = backupChecksum != null ? backupChecksum : new MD5Value(MD5Value.NULL);
	}

	public static BackupBlock newRemovedBlock(long blockNumber) {
		// A removed block has no data: zero lengths, zero weak checksum, type 0 and position -1,
		// the same no-data position BlockManifest gives padding records.
		return new BackupBlock(blockNumber, 0, 0, new MD5Value(MD5Value.NULL), REMOVED, (byte) 0, -1L, 0,
				new MD5Value(MD5Value.NULL));
	}

	public int getBackupLength() {
		return backupLength;
	}

	public MD5Value getBackupChecksum() {
		return backupChecksum;
	}

	@Override
	public String toBMFRecordString() {
		// the target manifest's record, as BlockManifest.dumpHeader names its columns
		return blockNumber + "," + bdfPosition + "," + state;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[blockNumber=" + blockNumber + ", sourceLength=" + getSourceLength()
				+ ", state=" + state + ", type=" + getType() + ", bdfPosition=" + bdfPosition + ", backupLength="
				+ backupLength + ", backupChecksum=" + backupChecksum + "]";
	}
}
