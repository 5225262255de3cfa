/*
 * Event telling listeners that one file version of a BackupEntity was backed up; both values are
 * handed to AFileVersionEvent.
 */
package com.renrilin.backup.event.backup;

import com.renrilin.backup.BackupEntity;
import com.renrilin.backup.event.AFileVersionEvent;
import com.renrilin.backup.manifest.IFileVersion;

public class FileBackupDoneEvent extends AFileVersionEvent {
	private static final long serialVersionUID = -6441871185415572197L;

	public FileBackupDoneEvent(BackupEntity source, IFileVersion fileVersion) {
		super(source, fileVersion);
	}

}
