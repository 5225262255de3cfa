/*
 * Result that stores the query data at index 0 and the FileContents at index 1 of the base class's
 * object array, and reads the FileContents back with a cast.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.backup.manifest.FileContents;
import com.renrilin.backup.restore.BackupQueryData;

/**
 * Answer to a GetFileContentsMessage: size and numbers of files and folders.
 */
public class GetFileContentsResultMessage extends ABackupQueryMessage {

    private static final long serialVersionUID = 5864800371376397930L;

    private static final int FILE_CONTENTS_INDEX = 1;

    public GetFileContentsResultMessage() {
    }

    public GetFileContentsResultMessage(BackupQueryData backupQueryData, FileContents fileContents) {
        super(new Object[] { backupQueryData, fileContents });
    }

    public FileContents getFileContents() {
        // The value is stored as is, so the same FileContents object is returned on each call.
        return (FileContents) get(FILE_CONTENTS_INDEX);
    }

    public long getRemoteId() {
        return serialVersionUID;
    }
}
