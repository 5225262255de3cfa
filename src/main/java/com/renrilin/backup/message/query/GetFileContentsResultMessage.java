/*
 * Target's reply carrying the query and the FileContents it produced.
 */
package com.renrilin.backup.message.query;

import com.renrilin.backup.manifest.FileContents;
import com.renrilin.backup.message.IBackupTargetMessage;
import com.renrilin.backup.restore.BackupQueryData;

public final class GetFileContentsResultMessage extends ABackupQueryMessage implements IBackupTargetMessage {
	
	private static final long serialVersionUID = 8796875530240546593L;
	
	private static final int FILE_CONTENTS_INDEX = 1;
	
	public GetFileContentsResultMessage() {
	}

	public GetFileContentsResultMessage(BackupQueryData backupQueryData, FileContents fileContents) {
		// Unlike the version-set replies, the FileContents object is stored as it is, and
		// getFileContents casts it straight back without rebuilding it.
		super(backupQueryData, fileContents);
	}
	
	public FileContents getFileContents() {
		return (FileContents) super.get(FILE_CONTENTS_INDEX);
	}
	
	public long getRemoteId() {
		return 8796875530240546593L;
	}
}
