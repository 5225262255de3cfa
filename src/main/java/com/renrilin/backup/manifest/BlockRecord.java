/*
 * Holds one block manifest record as a mutable value: a block number, a state code and an optional
 * data file position. The static keep test and isRemoved group the state codes into kept and
 * removed blocks, and toBMFRecordString renders the record as one dump line.
 */
package com.renrilin.backup.manifest;

/**
 * One record of a block manifest: a block number, a state byte and, on a target, the position of
 * the block in the block data file (-1 when there is none).
 * <p>
 * State values: 0 is a plain block, 1 and 2 are the two alternating keep marks used by archive
 * reduction, -2 marks a removed block and -3 a removed block whose data compaction has dropped.
 */
public class BlockRecord {

	/**
	 * Only -2 and -3 count as removed in isRemoved; 0, 1 and 2 all describe a present block.
	 */
	public static final byte NO_KEEP = 0;
	public static final byte KEEP = 1;
	public static final byte KEEP_ALTERNATE = 2;
	public static final byte REMOVED = -2;
	public static final byte COMPACTED = -3;

	protected long blockNumber;
	protected byte state;
	/**
	 * Defaults to -1, so a record built with the two-argument constructor has no position in the
	 * data file.
	 */
	protected long bdfPosition = -1;

	public BlockRecord(long blockNumber, byte state) {
		this.blockNumber = blockNumber;
		this.state = state;
	}

	public BlockRecord(long blockNumber, byte state, long bdfPosition) {
		this(blockNumber, state);
		this.bdfPosition = bdfPosition;
	}

	/**
	 * @return true for the two keep marks (1 and 2)
	 */
	public static boolean isKeepState(byte state) {
		return state == KEEP || state == KEEP_ALTERNATE;
	}

	public long getBlockNumber() {
		return blockNumber;
	}

	public void setBlockNumber(long blockNumber) {
		this.blockNumber = blockNumber;
	}

	public byte getState() {
		return state;
	}

	public void setState(byte state) {
		this.state = state;
	}

	public long getBdfPosition() {
		return bdfPosition;
	}

	public void setBdfPosition(long bdfPosition) {
		this.bdfPosition = bdfPosition;
	}

	/**
	 * @return true for a removed block (-2) and for a removed block whose data has been compacted
	 *         away (-3)
	 */
	public boolean isRemoved() {
		return state == REMOVED || state == COMPACTED;
	}

	/**
	 * Always sets -2, even when the state was -3, so a compacted block loses that mark.
	 */
	public void removed() {
		this.state = REMOVED;
	}

	/**
	 * One CSV line for block manifest dumps.
	 */
	public String toBMFRecordString() {
		// Fields run in the order number, position, state; for example, block 7 at position 4096
		// with state 1 gives "7,4096,1", and a block with no position shows -1.
		return blockNumber + "," + bdfPosition + "," + state;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[blockNumber=" + blockNumber + ", state=" + state + ", bdfPosition="
				+ bdfPosition + "]";
	}
}
