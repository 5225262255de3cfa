/*
 * Query request with no fields of its own: the BackupQueryData is handed to the base constructor,
 * and this class only supplies its remote id from the serialVersionUID.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.backup.restore.BackupQueryData;

/**
 * Asks for the size and the numbers of files and folders of the file or folder of the query; the
 * answer is a GetFileContentsResultMessage.
 */
public class GetFileContentsMessage extends ABackupQueryMessage {

    private static final long serialVersionUID = -3709147410302943359L;

    public GetFileContentsMessage() {
    }

    public GetFileContentsMessage(BackupQueryData backupQueryData) {
        super(backupQueryData);
    }

    public long getRemoteId() {
        return serialVersionUID;
    }
}
