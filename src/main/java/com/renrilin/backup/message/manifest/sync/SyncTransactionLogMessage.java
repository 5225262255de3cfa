package com.renrilin.backup.message.manifest.sync;

import com.renrilin.crypto.MD5Value;

/**
 * Sent from source to target as part of the manifest sync process. This message is sent with the last
 * TX checksum that the source saved.
 */
public final class SyncTransactionLogMessage extends ABackupSyncMessage implements IBackupSourceSyncMessage {

	private static final long	serialVersionUID		= -621901627331996046L;

	/**
	 * Slot 0 holds the sync timestamp; the checksum follows it.
	 */
	private static int			LAST_TX_CHECKSUM_INDEX	= 1;

	/** Default Constructor */
	public SyncTransactionLogMessage() {
		super();
	}

	/**
	 * @param syncTimestamp
	 * @param lastTxChecksum
	 */
	public SyncTransactionLogMessage(long syncTimestamp, MD5Value lastTxChecksum) {
		// The checksum is stored as given, so a null checksum comes back from getLastTxChecksum as
		// null.
		super(new Object[] { new Long(syncTimestamp), lastTxChecksum });
	}

	/** {@inheritDoc} */
	public long getRemoteId() {
		// Returns the same number as serialVersionUID.
		return -621901627331996046L;
	}

	/**
	 * @return the last TX checksum
	 */
	public MD5Value getLastTxChecksum() {
		return (MD5Value) super.get(LAST_TX_CHECKSUM_INDEX);
	}
}
