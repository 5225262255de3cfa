/*
 * Source-side search request naming the file ids whose versions are wanted, along with the query
 * data.
 */
package com.renrilin.backup.message.query;

import com.renrilin.backup.message.IBackupSourceMessage;
import com.renrilin.backup.restore.BackupQueryData;
import com.renrilin.io.path.FileId;

import java.util.Collection;

public final class SearchFileVersionsMessage extends ABackupQueryMessage implements IBackupSourceMessage {

	private static final long serialVersionUID = -3102801647393452201L;
	
	private static final int FILE_IDS_INDEX = 1;
	
	public SearchFileVersionsMessage() {
	}
	
	public SearchFileVersionsMessage(BackupQueryData backupQueryData, Collection<FileId> fileIds) {
		// Uses the two-slot constructor so the id collection lands in slot 1, where getFileIds
		// reads it with an unchecked cast.
		super(backupQueryData, fileIds);
	}

	@SuppressWarnings("unchecked")
	public Collection<FileId> getFileIds() {
		return (Collection<FileId>) super.get(FILE_IDS_INDEX);
	}
	
	public long getRemoteId() {
		return -3102801647393452201L;
	}
}
