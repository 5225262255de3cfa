/*
 * Readiness message marked IBackupTargetMessage; BackupTargetMessageReceiver has no overload for
 * it, so it resolves to the ABackupReadyMessage one.
 */
package com.renrilin.backup.message;

import com.renrilin.backup.BackupNotReadyCode;

public class BackupReadyMessage extends ABackupReadyMessage implements IBackupTargetMessage {

	private static final long	serialVersionUID	= 3546587940915950912L;

	public BackupReadyMessage() {
	}

	public BackupReadyMessage(BackupNotReadyCode notReadyCode) {
		super(notReadyCode);
	}

	/**
	 * Reuses serialVersionUID as the remote id.
	 */
	public long getRemoteId() {
		return serialVersionUID;
	}

}
