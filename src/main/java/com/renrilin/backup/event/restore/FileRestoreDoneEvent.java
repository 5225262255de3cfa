/*
 * Event for one file version that was restored; everything, toString included, comes from the file
 * version base class.
 */
package com.renrilin.backup.event.restore;

import com.renrilin.backup.BackupEntity;
import com.renrilin.backup.event.AFileVersionEvent;
import com.renrilin.backup.manifest.IFileVersion;

/**
 * One file of a restore has been restored.
 */
public class FileRestoreDoneEvent extends AFileVersionEvent {
	private static final long serialVersionUID = -2551893400545930046L;

	public FileRestoreDoneEvent(BackupEntity backupEntity, IFileVersion fileVersion) {
		super(backupEntity, fileVersion);
	}

}
