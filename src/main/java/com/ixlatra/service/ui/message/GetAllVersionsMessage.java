/*
 * Query request that adds no fields of its own: the BackupQueryData is passed to the base class,
 * and this class only supplies its remote id.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.backup.restore.BackupQueryData;

/**
 * Asks for all versions of the file of the query; the answer is a GetAllVersionsResultMessage.
 */
public class GetAllVersionsMessage extends ABackupQueryMessage {

    private static final long serialVersionUID = -6583508660749845544L;

    public GetAllVersionsMessage() {
    }

    public GetAllVersionsMessage(BackupQueryData backupQueryData) {
        super(backupQueryData);
    }

    public long getRemoteId() {
        return serialVersionUID;
    }
}
