/*
 * Event telling listeners that a backup entity is ready; it carries nothing beyond the entity.
 */
package com.renrilin.backup.event;

import com.renrilin.backup.BackupEntity;

/**
 * The backup entity is ready to back up.
 */
public class BackupReadyEvent extends ABackupEntityEvent {
	private static final long serialVersionUID = 5518052716226346981L;

	public BackupReadyEvent(BackupEntity backupEntity) {
		super(backupEntity);
	}

}
