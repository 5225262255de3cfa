/*
 * Result of a child listing query: holds the query and the version set of the children, with
 * storage and rebuild handled by the base class.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.backup.manifest.SecureFileVersionSet;
import com.renrilin.backup.restore.BackupQueryData;

public class GetChildrenFileVersionsResultMessage extends ASecureFileVersionsResultMessage {
    private static final long serialVersionUID = 2804040250059475752L;

    public GetChildrenFileVersionsResultMessage() {
    }

    public GetChildrenFileVersionsResultMessage(BackupQueryData backupQueryData, SecureFileVersionSet versionSet) {
        super(backupQueryData, versionSet);
    }

    public long getRemoteId() {
        // The serial version id doubles as the remote id that tells this result type apart from
        // the search result.
        return serialVersionUID;
    }
}
