/*
 * Base event whose source is a backup entity; the typed getter casts the source back, and the id
 * getters read through that entity.
 */
package com.renrilin.backup.event;

import com.renrilin.backup.BackupEntity;

/**
 * Base of the events about one backup entity, which is also the event source.
 */
public abstract class ABackupEntityEvent extends ABackupEvent {
	private static final long serialVersionUID = 3203451843117066791L;

	public ABackupEntityEvent(BackupEntity backupEntity) {
		super(backupEntity);
	}

	public BackupEntity getBackupEntity() {
		// The cast holds because the only constructor passes a BackupEntity as the source.
		return (BackupEntity) getSource();
	}

	public long getSourceId() {
		return getBackupEntity().getSourceId();
	}

	public long getTargetId() {
		return getBackupEntity().getTargetId();
	}

}
