/*
 * Readiness-check message marked IBackupSourceMessage; BackupSourceMessageReceiver passes its
 * optional code to checkBackupReadiness.
 */
package com.renrilin.backup.message;

import com.renrilin.backup.BackupNotReadyCode;

public class BackupReadyCheckMessage extends ABackupReadyMessage implements IBackupSourceMessage {

	private static final long	serialVersionUID	= 5233271400234962286L;

	public BackupReadyCheckMessage() {
	}

	public BackupReadyCheckMessage(BackupNotReadyCode notReadyCode) {
		super(notReadyCode);
	}

	/**
	 * The class's serialVersionUID doubles as its remote id.
	 */
	public long getRemoteId() {
		return serialVersionUID;
	}

}
