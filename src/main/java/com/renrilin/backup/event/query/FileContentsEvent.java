/*
 * Query answer event that hands the original query data to the ABackupQueryEvent base and adds the
 * contents found for one backed up file.
 */
package com.renrilin.backup.event.query;

import com.renrilin.backup.BackupEntity;
import com.renrilin.backup.manifest.FileContents;
import com.renrilin.backup.restore.BackupQueryData;

/**
 * Answer to a query for the contents of one backed up file.
 */
public class FileContentsEvent extends ABackupQueryEvent {
	private static final long serialVersionUID = 8064738853129371711L;

	private final FileContents fileContents;

	public FileContentsEvent(BackupEntity source, BackupQueryData backupQueryData, FileContents fileContents) {
		super(source, backupQueryData);
		this.fileContents = fileContents;
	}

	public FileContents getFileContents() {
		return fileContents;
	}

}
