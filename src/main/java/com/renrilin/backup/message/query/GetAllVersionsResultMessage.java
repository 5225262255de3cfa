/*
 * Target's reply holding the query and its matching version set.
 */
package com.renrilin.backup.message.query;

import com.renrilin.backup.manifest.VersionSet;
import com.renrilin.backup.message.IBackupTargetMessage;
import com.renrilin.backup.restore.BackupQueryData;

public final class GetAllVersionsResultMessage extends ABackupQueryMessage implements IBackupTargetMessage {
	
	private static final long serialVersionUID = 4080015336878669562L;
	
	private static final int VERSION_SET_INDEX = 1;
	
	public GetAllVersionsResultMessage() {
	}

	public GetAllVersionsResultMessage(BackupQueryData backupQueryData, VersionSet versionSet) {
		// Stores the set's toBytes form rather than the set itself; a null versionSet throws
		// NullPointerException here.
		super(backupQueryData, versionSet.toBytes());
	}
	
	public VersionSet getVersionSet() {
		// Rebuilds a new VersionSet from the stored array on every call.
		return new VersionSet((Object[]) get(VERSION_SET_INDEX));
	}
	
	public long getRemoteId() {
		return 4080015336878669562L;
	}
}
