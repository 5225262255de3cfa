/*
 * Base for backup query request and result messages: slot 0 of the object array holds the
 * BackupQueryData, and the protected two-argument constructor places a result or extra argument in
 * slot 1, which is the index each subclass here reads.
 */
package com.renrilin.backup.message.query;

import com.renrilin.backup.message.IBackupMessage;
import com.renrilin.backup.restore.BackupQueryData;
import com.renrilin.messaging.IPriorityMessage;
import com.renrilin.messaging.message.ObjectArrayMessage;

public abstract class ABackupQueryMessage extends ObjectArrayMessage implements IBackupMessage, IPriorityMessage {
	
	private static final long serialVersionUID = 5405010506823638228L;
	
	private static final int QUERY_INDEX = 0;
	
	public ABackupQueryMessage() {
	}
	
	public ABackupQueryMessage(BackupQueryData backupQueryData) {
		super(new Object[] { backupQueryData });
	}

	protected ABackupQueryMessage(BackupQueryData backupQueryData, Object result) {
		super(new Object[]{backupQueryData, result});
	}
	
	public BackupQueryData getBackupQueryData() {
		return (BackupQueryData) get(QUERY_INDEX);
	}
}
