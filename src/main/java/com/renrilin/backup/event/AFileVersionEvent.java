/*
 * Entity event that also carries one file version; the restore done and failed events build on it,
 * and toString shows only that version.
 */
package com.renrilin.backup.event;

import com.renrilin.backup.BackupEntity;
import com.renrilin.backup.manifest.IFileVersion;

/**
 * Base of the events about one file version of a backup entity.
 */
public abstract class AFileVersionEvent extends ABackupEntityEvent {
	private static final long serialVersionUID = -1185447032931346416L;

	private final IFileVersion fileVersion;

	public AFileVersionEvent(BackupEntity backupEntity, IFileVersion fileVersion) {
		super(backupEntity);
		this.fileVersion = fileVersion;
	}

	public IFileVersion getFileVersion() {
		return fileVersion;
	}

	@Override
	public String toString() {
		// Uses the runtime class name, so each subclass prints as itself without overriding
		// toString.
		return getClass().getSimpleName() + "[" + fileVersion + "]";
	}
}
