/*
 * Target's reply pairing the query with the child file versions found.
 */
package com.renrilin.backup.message.query;

import com.renrilin.backup.manifest.SecureFileVersionSet;
import com.renrilin.backup.message.IBackupTargetMessage;
import com.renrilin.backup.restore.BackupQueryData;

public final class GetChildrenFileVersionsResultMessage extends ABackupQueryMessage implements IBackupTargetMessage {
	
	private static final long serialVersionUID = 7341327593800708183L;
	
	private static final int FILE_SET_INDEX = 1;
	
	public GetChildrenFileVersionsResultMessage() {
	}
	
	public GetChildrenFileVersionsResultMessage(BackupQueryData backupQueryData, SecureFileVersionSet fileSet) {
		// The set is stored as its toBytes form; getFileVersionSet casts that slot to an Object
		// array and builds a new SecureFileVersionSet each time it is called.
		super(backupQueryData, fileSet.toBytes());
	}
	
	public SecureFileVersionSet getFileVersionSet() {
		return new SecureFileVersionSet((Object[]) get(FILE_SET_INDEX));
	}
	
	public long getRemoteId() {
		return 7341327593800708183L;
	}
}
