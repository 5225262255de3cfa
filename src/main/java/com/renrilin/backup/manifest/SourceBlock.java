/*
 * Holds one source block record: its length and checksums on top of the block number and state
 * kept by BlockRecord. Only the type can change after construction. A null strong checksum is
 * replaced by an MD5Value built from MD5Value.NULL, so getSourceStrongChecksum never returns null.
 */
package com.renrilin.backup.manifest;

import com.renrilin.crypto.MD5Value;

/**
 * A block of a source file as the source knows it: its length, weak (rolling) checksum, strong
 * (MD5) checksum and the type byte of the handler that produced the backup data.
 */
public class SourceBlock extends BlockRecord {

	private final int sourceLength;
	private final int sourceWeakChecksum;
	private final MD5Value sourceStrongChecksum;
	private byte type;

	/**
	 * A new block that has no block number yet (-1).
	 */
	public SourceBlock(int sourceLength, int sourceWeakChecksum, MD5Value sourceStrongChecksum) {
		// Besides having no block number, a new block starts in the NO_KEEP state with type 0.
		this(-1L, sourceLength, sourceWeakChecksum, sourceStrongChecksum, NO_KEEP, (byte) 0);
	}

	public SourceBlock(long blockNumber, int sourceLength, int sourceWeakChecksum, MD5Value sourceStrongChecksum,
			byte state, byte type) {
		super(blockNumber, state);
		this.sourceLength = sourceLength;
		this.sourceWeakChecksum = sourceWeakChecksum;
		this.sourceStrongChecksum = sourceStrongChecksum != null ? sourceStrongChecksum : new MD5Value(MD5Value.NULL);
		this.type = type;
	}

	public static SourceBlock newRemovedBlock(long blockNumber) {
		// A removed block keeps only its block number; length, weak checksum and type are 0, and
		// the strong checksum is built from MD5Value.NULL.
		return new SourceBlock(blockNumber, 0, 0, new MD5Value(MD5Value.NULL), REMOVED, (byte) 0);
	}

	public int getSourceLength() {
		return sourceLength;
	}

	public int getSourceWeakChecksum() {
		return sourceWeakChecksum;
	}

	public MD5Value getSourceStrongChecksum() {
		return sourceStrongChecksum;
	}

	public byte getType() {
		return type;
	}

	public void setType(byte type) {
		this.type = type;
	}

	/**
	 * The record string leaves out the type and bdfPosition, which only toString shows.
	 */
	@Override
	public String toBMFRecordString() {
		// the columns SourceBlockManifest.dumpHeader names
		return blockNumber + "," + sourceLength + "," + sourceWeakChecksum + "," + sourceStrongChecksum + "," + state;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[blockNumber=" + blockNumber + ", sourceLength=" + sourceLength
				+ ", sourceWeak=" + sourceWeakChecksum + ", sourceMD5=" + sourceStrongChecksum + ", state=" + state
				+ ", type=" + type + ", bdfPosition=" + bdfPosition + "]";
	}
}
