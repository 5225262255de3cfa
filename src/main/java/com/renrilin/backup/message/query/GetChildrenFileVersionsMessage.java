/*
 * Source-side request for the file versions of the children described by its BackupQueryData,
 * which it carries alone in slot 0.
 */
package com.renrilin.backup.message.query;

import com.renrilin.backup.message.IBackupSourceMessage;
import com.renrilin.backup.restore.BackupQueryData;

public final class GetChildrenFileVersionsMessage extends ABackupQueryMessage implements IBackupSourceMessage {
	
	private static final long serialVersionUID = -7224184821902220730L;
	
	public GetChildrenFileVersionsMessage() {
	}

	public GetChildrenFileVersionsMessage(BackupQueryData backupQueryData) {
		super(backupQueryData);
	}
	
	public long getRemoteId() {
		// Same value as serialVersionUID.
		return -7224184821902220730L;
	}
}
