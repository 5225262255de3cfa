/*
 * Target's reply to a file-id search, holding the query and the matching secure file versions.
 */
package com.renrilin.backup.message.query;

import com.renrilin.backup.manifest.SecureFileVersionSet;
import com.renrilin.backup.message.IBackupTargetMessage;
import com.renrilin.backup.restore.BackupQueryData;

public final class SearchFileVersionsResultMessage extends ABackupQueryMessage implements IBackupTargetMessage {
	
	private static final long serialVersionUID = 1503919696780853235L;
	
	private static final int FILE_SET_INDEX = 1;
	
	public SearchFileVersionsResultMessage() {
	}

	public SearchFileVersionsResultMessage(BackupQueryData backupQueryData, SecureFileVersionSet secureFileVersionSet) {
		// Stores the toBytes form of the set; getFileVersionSet casts slot 1 to an Object array
		// and returns a newly built set on each call, so callers do not share one instance.
		super(backupQueryData, secureFileVersionSet.toBytes());
	}
	
	public SecureFileVersionSet getFileVersionSet() {
		return new SecureFileVersionSet((Object[]) get(FILE_SET_INDEX));
	}
	
	public long getRemoteId() {
		return 1503919696780853235L;
	}
}
