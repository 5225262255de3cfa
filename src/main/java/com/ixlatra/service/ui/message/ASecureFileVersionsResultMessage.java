/*
 * Base for backup query results that pair the query with a file version set. The set travels as
 * its byte form in slot one of the parent's object array, and every read rebuilds it from that
 * slot.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.backup.manifest.SecureFileVersionSet;
import com.renrilin.backup.restore.BackupQueryData;

public abstract class ASecureFileVersionsResultMessage extends ABackupQueryMessage {
    private static final long serialVersionUID = -8721604573992870313L;
    private static final int FILE_SET_INDEX = 1;

    public ASecureFileVersionsResultMessage() {

    }

    public ASecureFileVersionsResultMessage(BackupQueryData backupQueryData, SecureFileVersionSet set) {
        super(new Object[] { backupQueryData, set.toBytes() });
    }

    public SecureFileVersionSet getFileVersionSet() {
        // Builds a new set from slot one on each call, so callers never share an instance.
        return new SecureFileVersionSet((Object[]) super.get(FILE_SET_INDEX));
    }

}
