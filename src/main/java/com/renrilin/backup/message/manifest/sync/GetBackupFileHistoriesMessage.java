package com.renrilin.backup.message.manifest.sync;

/**
 * Message object for initiating a FileManifest Data sync process.
 */
public final class GetBackupFileHistoriesMessage extends ABackupSyncMessage implements IBackupSourceSyncMessage {

	private static final long	serialVersionUID	= 1708879187683921489L;

	/**
	 * Slot 0 holds the sync timestamp; the entry number follows it.
	 */
	private static int			ENTRY_NUM_INDEX		= 1;

	/**
	 * Default constructor.
	 */
	public GetBackupFileHistoriesMessage() {
		super();
	}

	/**
	 * @param syncTimestamp
	 * @param fmfEntryNumber
	 */
	public GetBackupFileHistoriesMessage(long syncTimestamp, int fmfEntryNumber) {
		super(new Object[] { new Long(syncTimestamp), new Integer(fmfEntryNumber) });
	}

	/** {@inheritDoc} */
	public long getRemoteId() {
		return 1708879187683921489L;
	}

	/**
	 * @return the FileMetadataFile entry number to start at.
	 */
	public int getFmfEntryNumber() {
		// The two-argument constructor always boxes a value here. A null slot would throw
		// NullPointerException on unboxing.
		return ((Integer) super.get(ENTRY_NUM_INDEX)).intValue();
	}

}
