/*
 * Result that stores two values in the base class's object array: the query data at index 0 and
 * the toBytes() form of the version set at index 1, which getVersionSet turns back into a new
 * VersionSet.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.backup.manifest.VersionSet;
import com.renrilin.backup.restore.BackupQueryData;

/**
 * Answer to a GetAllVersionsMessage: the versions of the file.
 */
public class GetAllVersionsResultMessage extends ABackupQueryMessage {

    private static final long serialVersionUID = -2584893140875467155L;

    private static final int VERSION_SET_INDEX = 1;

    public GetAllVersionsResultMessage() {
    }

    /**
     * Carries the toBytes() form of the set rather than the set itself.
     */
    public GetAllVersionsResultMessage(BackupQueryData backupQueryData, VersionSet versionSet) {
        super(new Object[] { backupQueryData, versionSet.toBytes() });
    }

    public VersionSet getVersionSet() {
        // The stored value must be an Object[]; each call builds a fresh VersionSet from it.
        return new VersionSet((Object[]) get(VERSION_SET_INDEX));
    }

    public long getRemoteId() {
        return serialVersionUID;
    }
}
