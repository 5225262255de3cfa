/*
 * Event that delivers a usage stats snapshot together with the entity, so listeners get the sizes
 * directly rather than reading them from the entity.
 */
package com.renrilin.backup.event.backup;

import com.renrilin.backup.BackupEntity;
import com.renrilin.backup.event.ABackupEntityEvent;
import com.renrilin.backup.save.BackupUsageStats;

/**
 * Carries new usage stats (archive sizes) of the backup entity.
 */
public class BackupUsageStatsEvent extends ABackupEntityEvent {
	private static final long serialVersionUID = 2671547735683017291L;

	private final BackupUsageStats usageStats;

	public BackupUsageStatsEvent(BackupEntity backupEntity, BackupUsageStats usageStats) {
		super(backupEntity);
		this.usageStats = usageStats;
	}

	public BackupUsageStats getUsageStats() {
		return usageStats;
	}

}
