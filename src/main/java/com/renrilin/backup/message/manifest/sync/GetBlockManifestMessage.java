package com.renrilin.backup.message.manifest.sync;

/**
 * A message containing a record number from which block manifest data is requested.
 */
public final class GetBlockManifestMessage extends ABackupSyncMessage implements IBackupSourceSyncMessage {

	private static final long	serialVersionUID	= 7289402115626225581L;

	/**
	 * Slot 0 holds the sync timestamp; the record number follows it.
	 */
	private static int			RECORD_NUM_INDEX	= 1;

	/**
	 * Default constructor.
	 */
	public GetBlockManifestMessage() {
		super();
	}

	/**
	 * @param syncTimestamp
	 * @param recordNumber
	 */
	public GetBlockManifestMessage(long syncTimestamp, long recordNumber) {
		// The record number is boxed as a Long, matching the cast in getRecordNumber.
		super(new Object[] { new Long(syncTimestamp), new Long(recordNumber) });
	}

	/** {@inheritDoc} */
	public long getRemoteId() {
		return 7289402115626225581L;
	}

	public long getRecordNumber() {
		return ((Long) super.get(RECORD_NUM_INDEX)).longValue();
	}
}
