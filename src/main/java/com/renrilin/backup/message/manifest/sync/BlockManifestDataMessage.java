/*
 * Carries one chunk of block manifest bytes from the backup target during a sync, together with
 * the block and record counters the receiver needs to place it and the flag that says whether more
 * chunks follow. All values are packed into one object array handed to the base class, with the
 * sync timestamp first, and each getter reads back and unboxes the slot its index constant names.
 */
package com.renrilin.backup.message.manifest.sync;

public final class BlockManifestDataMessage extends ABackupSyncMessage implements IBackupTargetSyncMessage {
	
	private static final long serialVersionUID = 3655318900679768779L;
	
	/**
	 * Each index equals the value's position in the constructor's array; position 0 holds the sync
	 * timestamp, so the data starts at 1.
	 */
	private static int DATA_INDEX = 1;
	private static int LAST_BLOCK_NUM_INDEX = 2;
	private static int DONE_INDEX = 3;
	private static int FIRST_REC_NUM_INDEX = 4;
	private static int TOTAL_NUM_RECORDS_INDEX = 5;
	
    public BlockManifestDataMessage() {
        super();
    }
    
    public BlockManifestDataMessage(long syncTimestamp, byte[] data, long lastBlockNumber, boolean done, long firstRecordNum,
            long totalNumberRecords) {
        super(new Object[] { new Long(syncTimestamp), data, new Long(lastBlockNumber), new Boolean(done),new Long(firstRecordNum),
        		new Long(totalNumberRecords)});
    }

	/**
	 * @return the data
	 */
	public byte[] getData() {
		return (byte[]) super.get(DATA_INDEX);
	}

	/**
	 * @return the last block number
	 */
	public long getLastBlockNumber() {
		return ((Long) super.get(LAST_BLOCK_NUM_INDEX)).longValue();
	}

	/**
	 * @return true when done
	 */
	public boolean isDone() {
		return ((Boolean) super.get(DONE_INDEX)).booleanValue();
	}
	
	public long getFirstRecordNum(){
		return ((Long) super.get(FIRST_REC_NUM_INDEX)).longValue();
	}
	
	public long getTotalNumberRecords(){
		return ((Long) super.get(TOTAL_NUM_RECORDS_INDEX)).longValue();
	}

	///////////////////////////////////////////////////////////////////////////
	// IMessage Interface Methods
	///////////////////////////////////////////////////////////////////////////

	/** {@inheritDoc} */
	public long getRemoteId() {
		return 3655318900679768779L;
	}
}
