/*
 * Query answer event that hands the original query data to the ABackupQueryEvent base and adds the
 * set of versions found for one file.
 */
package com.renrilin.backup.event.query;

import com.renrilin.backup.BackupEntity;
import com.renrilin.backup.manifest.VersionSet;
import com.renrilin.backup.restore.BackupQueryData;

/**
 * Answer to a query for all versions of one file.
 */
public class AllVersionsEvent extends ABackupQueryEvent {
	private static final long serialVersionUID = -3398346224950893340L;

	private final VersionSet versionSet;

	public AllVersionsEvent(BackupEntity source, BackupQueryData backupQueryData, VersionSet versionSet) {
		super(source, backupQueryData);
		this.versionSet = versionSet;
	}

	public VersionSet getVersionSet() {
		return versionSet;
	}

}
