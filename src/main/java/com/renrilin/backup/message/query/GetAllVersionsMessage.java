/*
 * Request sent by the backup source asking for all versions described by its BackupQueryData; it
 * carries only that query, in slot 0.
 */
package com.renrilin.backup.message.query;

import com.renrilin.backup.message.IBackupSourceMessage;
import com.renrilin.backup.restore.BackupQueryData;

public final class GetAllVersionsMessage extends ABackupQueryMessage implements IBackupSourceMessage {
	
	private static final long serialVersionUID = 5379657124491865840L;
	
	public GetAllVersionsMessage() {
	}
	
	public GetAllVersionsMessage(BackupQueryData backupQueryData) {
		super(backupQueryData);
	}

	public long getRemoteId() {
		return 5379657124491865840L;
	}
}
