/*
 * Event signalling that a backup entity's archive was cleared; it carries only the entity as its
 * source.
 */
package com.renrilin.backup.event.backup;

import com.renrilin.backup.BackupEntity;
import com.renrilin.backup.event.ABackupEntityEvent;

/**
 * The archive of the backup entity has been cleared.
 */
public class BackupClearedEvent extends ABackupEntityEvent {
	private static final long serialVersionUID = -8960116069404826140L;

	public BackupClearedEvent(BackupEntity backupEntity) {
		super(backupEntity);
	}

}
