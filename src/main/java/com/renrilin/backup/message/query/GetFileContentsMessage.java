/*
 * Source-side request for file contents, identified only by the BackupQueryData held in slot 0 of
 * the message array.
 */
package com.renrilin.backup.message.query;

import com.renrilin.backup.message.IBackupSourceMessage;
import com.renrilin.backup.restore.BackupQueryData;

public final class GetFileContentsMessage extends ABackupQueryMessage implements IBackupSourceMessage {
	
	private static final long serialVersionUID = 188226663461900776L;
	
	public GetFileContentsMessage() {
	}

	public GetFileContentsMessage(BackupQueryData backupQueryData) {
		super(backupQueryData);
	}
	
	public long getRemoteId() {
		// Matches this class's serialVersionUID.
		return 188226663461900776L;
	}
}
