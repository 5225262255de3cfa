/*
 * Bundles the source's backup path set, its retention policy and an optional last-modified time
 * with the sync timestamp in one object array for the base class. The index constants 1 to 3
 * follow the constructor's order after the timestamp, and each getter casts its slot back to the
 * stored type.
 */
package com.renrilin.backup.message.manifest.sync;

import com.renrilin.backup.retention.RetentionPolicy;
import com.renrilin.io.path.SecurePathSet;

/**
 * Sent from the backup source to sync its backup paths and retention policy with the target.
 */
public final class SyncBackupPathsMessage extends ABackupSyncMessage implements IBackupSourceSyncMessage {
	private static final long serialVersionUID = 1681039057963872300L;

	private static final int  LAST_MODIFIED_INDEX     = 1;
	private static final int PATH_SET_INDEX          = 2;
	private static final int RETENTION_POLICY_INDEX = 3;

	public SyncBackupPathsMessage() {
		super();
	}

	/**
	 * lastModified is a boxed Long and is stored as given, so getLastModified can return null,
	 * while the timestamp is boxed from a primitive.
	 */
	public SyncBackupPathsMessage(long syncTimestamp, Long lastModified, SecurePathSet backupPaths, RetentionPolicy retentionPolicy) {
		super(new Object[] { new Long(syncTimestamp), lastModified, backupPaths, retentionPolicy});
	}

	public Long getLastModified() {
		return (Long) super.get(LAST_MODIFIED_INDEX);
	}
	public SecurePathSet getBackupPaths() {
		return (SecurePathSet) super.get(PATH_SET_INDEX);
	}
	
	public RetentionPolicy getRetentionPolicy() {
		return (RetentionPolicy)super.get(RETENTION_POLICY_INDEX);
	}

	@Override
	public long getRemoteId() {
		return 1681039057963872300L;
	}
}
