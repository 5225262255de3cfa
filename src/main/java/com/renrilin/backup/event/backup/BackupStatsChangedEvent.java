/*
 * Event signalling changed backup stats; it holds no stats itself, so listeners must query the
 * entity for the current values.
 */
package com.renrilin.backup.event.backup;

import com.renrilin.backup.BackupEntity;
import com.renrilin.backup.event.ABackupEntityEvent;

/**
 * The backup stats of the entity have changed; listeners read them from the entity.
 */
public class BackupStatsChangedEvent extends ABackupEntityEvent {
	private static final long serialVersionUID = -4016355788150532446L;

	public BackupStatsChangedEvent(BackupEntity backupEntity) {
		super(backupEntity);
	}

}
