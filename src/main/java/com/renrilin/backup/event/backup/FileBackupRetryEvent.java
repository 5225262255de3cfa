/*
 * Event naming a single BackupFile of a BackupEntity for a retry, with the entity passed to the
 * base event as its source.
 */
package com.renrilin.backup.event.backup;

import com.renrilin.backup.BackupEntity;
import com.renrilin.backup.event.ABackupEntityEvent;
import com.renrilin.backup.manifest.BackupFile;

public class FileBackupRetryEvent extends ABackupEntityEvent {
	private static final long serialVersionUID = 6702292424535861727L;

	private final BackupFile backupFile;

	public FileBackupRetryEvent(BackupEntity backupEntity, BackupFile backupFile) {
		super(backupEntity);
		this.backupFile = backupFile;
	}

	public BackupFile getBackupFile() {
		return backupFile;
	}

}
