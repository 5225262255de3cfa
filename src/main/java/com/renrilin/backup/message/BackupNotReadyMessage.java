/*
 * Readiness message marked IBackupTargetMessage; BackupTargetMessageReceiver passes its optional
 * code to backupNotReady.
 */
package com.renrilin.backup.message;

import com.renrilin.backup.BackupNotReadyCode;

public class BackupNotReadyMessage extends ABackupReadyMessage implements IBackupTargetMessage {

	private static final long	serialVersionUID	= -8484676357773451669L;

	public BackupNotReadyMessage() {
	}

	public BackupNotReadyMessage(BackupNotReadyCode notReadyCode) {
		super(notReadyCode);
	}

	/**
	 * The class's serialVersionUID doubles as its remote id.
	 */
	public long getRemoteId() {
		return serialVersionUID;
	}

}
