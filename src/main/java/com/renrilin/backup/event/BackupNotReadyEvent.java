/*
 * Event telling listeners that a backup entity cannot back up, holding the reason code given at
 * construction.
 */
package com.renrilin.backup.event;

import com.renrilin.backup.BackupEntity;
import com.renrilin.backup.BackupNotReadyCode;

/**
 * The backup entity cannot back up; the code says why.
 */
public class BackupNotReadyEvent extends ABackupEntityEvent {
	private static final long serialVersionUID = -3577640236417146287L;

	private final BackupNotReadyCode notReadyCode;

	public BackupNotReadyEvent(BackupEntity backupEntity, BackupNotReadyCode notReadyCode) {
		super(backupEntity);
		this.notReadyCode = notReadyCode;
	}

	public BackupNotReadyCode getNotReadyCode() {
		return notReadyCode;
	}

	@Override
	public String toString() {
		// Shows only the code, not the entity.
		return "BackupNotReadyEvent[notReadyCode = " + notReadyCode + "]";
	}
}
