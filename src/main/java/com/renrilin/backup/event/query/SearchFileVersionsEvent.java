/*
 * Query-result event carrying the SecureFileVersionSet a search returned for a query; the source
 * entity and the BackupQueryData are kept by ABackupQueryEvent and read through its getter.
 */
package com.renrilin.backup.event.query;

import com.renrilin.backup.BackupEntity;
import com.renrilin.backup.manifest.SecureFileVersionSet;
import com.renrilin.backup.restore.BackupQueryData;

public class SearchFileVersionsEvent extends ABackupQueryEvent {
	private static final long serialVersionUID = -8703730228530665884L;

	private final SecureFileVersionSet fileVersionSet;

	public SearchFileVersionsEvent(BackupEntity source, BackupQueryData backupQueryData,
			SecureFileVersionSet fileVersionSet) {
		super(source, backupQueryData);
		this.fileVersionSet = fileVersionSet;
	}

	public SecureFileVersionSet getFileVersionSet() {
		return fileVersionSet;
	}

}
