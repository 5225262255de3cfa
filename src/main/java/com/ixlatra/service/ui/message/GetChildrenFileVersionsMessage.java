/*
 * Query request with no fields of its own: the BackupQueryData goes straight to the base
 * constructor, and this class contributes only its own remote id.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.backup.restore.BackupQueryData;

/**
 * Asks for the versions of the children of the folder of the query at its time; the answer is a
 * GetChildrenFileVersionsResultMessage.
 */
public class GetChildrenFileVersionsMessage extends ABackupQueryMessage {

    private static final long serialVersionUID = -6039946413024850774L;

    public GetChildrenFileVersionsMessage() {
    }

    public GetChildrenFileVersionsMessage(BackupQueryData backupQueryData) {
        super(backupQueryData);
    }

    public long getRemoteId() {
        return serialVersionUID;
    }
}
