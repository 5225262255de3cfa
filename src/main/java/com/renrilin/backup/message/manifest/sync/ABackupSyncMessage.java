/*
 * Subclasses pass their whole object array to the array constructor, with the sync timestamp
 * stored as a Long in slot 0.
 */
package com.renrilin.backup.message.manifest.sync;

import com.renrilin.messaging.message.ObjectArrayMessage;

/**
 * Base of the manifest sync messages. Slot 0 of the object array always holds the timestamp of the
 * sync the message belongs to; the subclasses put their payload in the following slots.
 */
public abstract class ABackupSyncMessage extends ObjectArrayMessage implements IBackupSyncMessage {

	private static final long	serialVersionUID	= -3024712334529437541L;

	private static final int	SYNC_TIMESTAMP_INDEX	= 0;

	public ABackupSyncMessage() {
		super();
	}

	public ABackupSyncMessage(Object[] array) {
		super(array);
	}

	public long getSyncTimestamp() {
		// The cast and unboxing throw when slot 0 does not hold a non-null Long.
		return ((Long) get(SYNC_TIMESTAMP_INDEX)).longValue();
	}
}
