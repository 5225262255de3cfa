/*
 * Result of a version search, holding the query and the matching version set, with storage handled
 * by the base class.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.backup.manifest.SecureFileVersionSet;
import com.renrilin.backup.restore.BackupQueryData;

public class SearchFileVersionsResultMessage extends ASecureFileVersionsResultMessage {
    private static final long serialVersionUID = -6923408905415575220L;

    public SearchFileVersionsResultMessage() {
    }

    public SearchFileVersionsResultMessage(BackupQueryData backupQueryData, SecureFileVersionSet versionSet) {
        super(backupQueryData, versionSet);
    }

    public long getRemoteId() {
        // This serial version id doubles as the remote id that keeps search results apart from
        // child listing results.
        return serialVersionUID;
    }


}
