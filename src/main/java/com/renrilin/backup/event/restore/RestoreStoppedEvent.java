/*
 * Event announcing that a restore job ended, whether complete or not. It carries both the job and
 * its stats.
 */
package com.renrilin.backup.event.restore;

import com.renrilin.backup.BackupEntity;
import com.renrilin.backup.event.ABackupEntityEvent;
import com.renrilin.backup.restore.RestoreJob;
import com.renrilin.backup.restore.RestoreStats;

/**
 * A restore job has stopped, completed or not; the stats tell how far it got.
 */
public class RestoreStoppedEvent extends ABackupEntityEvent {
	private static final long serialVersionUID = 2980612906395418512L;

	private final RestoreStats restoreStats;
	private final RestoreJob restoreJob;

	public RestoreStoppedEvent(BackupEntity backupEntity, RestoreStats restoreStats, RestoreJob restoreJob) {
		super(backupEntity);
		this.restoreStats = restoreStats;
		this.restoreJob = restoreJob;
	}

	public RestoreStats getRestoreStats() {
		return restoreStats;
	}

	public RestoreJob getRestoreJob() {
		return restoreJob;
	}

}
