/*
 * Event for one file version that could not be restored; it adds nothing to the base, so listeners
 * tell success from failure by type alone.
 */
package com.renrilin.backup.event.restore;

import com.renrilin.backup.BackupEntity;
import com.renrilin.backup.event.AFileVersionEvent;
import com.renrilin.backup.manifest.IFileVersion;

/**
 * One file of a restore could not be restored.
 */
public class FileRestoreFailedEvent extends AFileVersionEvent {
	private static final long serialVersionUID = 4418795337419785085L;

	public FileRestoreFailedEvent(BackupEntity backupEntity, IFileVersion fileVersion) {
		super(backupEntity, fileVersion);
	}

}
