/*
 * Base for query-result events: pairs a BackupEntity source with the BackupQueryData of the query,
 * which subclasses pass up and listeners read back.
 */
package com.renrilin.backup.event.query;

import com.renrilin.backup.BackupEntity;
import com.renrilin.backup.event.ABackupEntityEvent;
import com.renrilin.backup.restore.BackupQueryData;

public abstract class ABackupQueryEvent extends ABackupEntityEvent {

	private final BackupQueryData backupQueryData;

	public ABackupQueryEvent(BackupEntity source, BackupQueryData backupQueryData) {
		super(source);
		this.backupQueryData = backupQueryData;
	}

	public BackupQueryData getBackupQueryData() {
		return backupQueryData;
	}

}
