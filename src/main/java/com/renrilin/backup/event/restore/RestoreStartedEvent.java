/*
 * Event announcing that a restore job began. It carries the job itself, while the stopped event
 * carries a job together with its stats.
 */
package com.renrilin.backup.event.restore;

import com.renrilin.backup.BackupEntity;
import com.renrilin.backup.event.ABackupEntityEvent;
import com.renrilin.backup.restore.RestoreJob;

/**
 * A restore job has started.
 */
public class RestoreStartedEvent extends ABackupEntityEvent {
	private static final long serialVersionUID = -6105418338939815917L;

	private final RestoreJob restoreJob;

	public RestoreStartedEvent(BackupEntity backupEntity, RestoreJob restoreJob) {
		super(backupEntity);
		this.restoreJob = restoreJob;
	}

	public RestoreJob getRestoreJob() {
		return restoreJob;
	}

}
