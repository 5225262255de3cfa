/*
 * Restore-time form of the backup data message. The BackupData is handled entirely by the shared
 * base class, and this class adds only its own remote identifier.
 */
package com.renrilin.backup.message.restore;

import com.renrilin.backup.message.IBackupTargetMessage;
import com.renrilin.backup.message.backup.ABackupDataMessage;
import com.renrilin.backup.save.BackupData;

/**
 * A backup data message intended for receivers during a restore operation.
 */
public final class RestoreBackupDataMessage extends ABackupDataMessage implements IBackupTargetMessage {

    private static final long serialVersionUID = -2987724302219335224L;

    public RestoreBackupDataMessage() {
        super();
    }

    public RestoreBackupDataMessage(BackupData backupData) {
        super(backupData);
    }

    /**
     * Returns the same constant as serialVersionUID.
     */
    @Override
    public long getRemoteId() {
        return -2987724302219335224L;
    }
}
