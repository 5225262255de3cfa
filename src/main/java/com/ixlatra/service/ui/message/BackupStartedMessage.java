/*
 * Concrete started-backup event that adds no fields: the parent holds the ids, flag and stats, and
 * this class only passes them up and reports its own serialVersionUID as the remote id.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.backup.save.BackupStats;

/**
 * A backup started. target tells whether this computer is the target (receives the backup) or the
 * source; the stats are those at that moment.
 */
public class BackupStartedMessage extends AbstractBackupEventMessage {

    private static final long serialVersionUID = 7653637806208725512L;

    public BackupStartedMessage() {
    }

    public BackupStartedMessage(long sourceId, long targetId, boolean target, BackupStats backupStats) {
        super(sourceId, targetId, target, backupStats);
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }
}
