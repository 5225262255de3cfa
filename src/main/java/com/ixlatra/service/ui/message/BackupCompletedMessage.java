/*
 * Concrete completed-backup event: all state and copying live in AbstractBackupEventMessage, and
 * this class only supplies the constructors and a remote id equal to its own serialVersionUID.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.backup.save.BackupStats;

/**
 * A backup completed. target tells whether this computer is the target (receives the backup) or the
 * source; the stats are those at that moment.
 */
public class BackupCompletedMessage extends AbstractBackupEventMessage {

    private static final long serialVersionUID = -893854289851950932L;

    public BackupCompletedMessage() {
    }

    public BackupCompletedMessage(long sourceId, long targetId, boolean target, BackupStats backupStats) {
        super(sourceId, targetId, target, backupStats);
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }
}
