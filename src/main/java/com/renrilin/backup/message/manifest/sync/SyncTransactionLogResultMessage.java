/*
 * Reply from the target carrying its last transaction checksum, a batch of transactions, its
 * secure path set, its retention policy and a done flag, all packed with the sync timestamp into a
 * six-slot object array. The index constants 1 through 5 follow the constructor's order after the
 * timestamp, so adding or reordering a value means changing both the array and the constants
 * together.
 */
package com.renrilin.backup.message.manifest.sync;

import com.renrilin.backup.manifest.transaction.ITransaction;
import com.renrilin.backup.retention.RetentionPolicy;
import com.renrilin.crypto.MD5Value;
import com.renrilin.io.path.SecurePathSet;

import java.util.List;

/**
 * Sent from the target to source as part of the manifest sync process. This is the results to the
 * SyncTransactionLogMessage sent to the target.
 */
public final class SyncTransactionLogResultMessage extends ABackupSyncMessage implements IBackupTargetSyncMessage {
	private static final long   serialVersionUID             = 1610870625828946442L;

	private static final int	LAST_TX_CHECKSUM_INDEX   	= 1;
	private static final int    TXS_INDEX                    = 2;
	private static final int    SECURE_PATH_SET_INDEX        = 3;
	private static final int    RETENTION_POLICY_INDEX       = 4;
	private static final int    DONE_INDEX                   = 5;

	/** Default Constructor */
	public SyncTransactionLogResultMessage() {
		super();
	}

	public SyncTransactionLogResultMessage(long syncTimestamp, MD5Value lastTxChecksum, List<ITransaction> transactions,
                                            SecurePathSet securePathSet, RetentionPolicy retentionPolicy, boolean done) {

		// Boolean.valueOf boxes the flag here, and isDone unboxes it again when the message is
		// read.
		super(new Object[] { new Long(syncTimestamp), lastTxChecksum, transactions, securePathSet, retentionPolicy, Boolean.valueOf(done) });
	}

	public MD5Value getLastTxChecksum() {
		return (MD5Value) super.get(LAST_TX_CHECKSUM_INDEX);
	}
	
	/**
	 * The cast is unchecked, so the element type of the list is not verified when it is read.
	 */
	public List<ITransaction> getTransactions() {
        return (List<ITransaction>) super.get(TXS_INDEX);
    }
	
	public SecurePathSet getSecurePathSet() {
	    return (SecurePathSet)super.get(SECURE_PATH_SET_INDEX);
	}
	
	public RetentionPolicy getRetentionPolicy() {
	    return (RetentionPolicy)super.get(RETENTION_POLICY_INDEX);
	}

	public boolean isDone() {
		return ((Boolean) super.get(DONE_INDEX)).booleanValue();
	}

	/** {@inheritDoc} */
	public long getRemoteId() {
		return 1610870625828946442L;
	}
}
