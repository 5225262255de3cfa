/*
 * Concrete stopped-backup event that adds no fields: the parent stores the ids, flag and stats and
 * copies them in fromObject, while this class only forwards the constructor arguments and gives
 * its own serialVersionUID as the remote id.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.backup.save.BackupStats;

/**
 * A backup stopped before it completed. target tells whether this computer is the target (receives the backup) or the
 * source; the stats are those at that moment.
 */
public class BackupStoppedMessage extends AbstractBackupEventMessage {

    private static final long serialVersionUID = 6519434350877876746L;

    public BackupStoppedMessage() {
    }

    public BackupStoppedMessage(long sourceId, long targetId, boolean target, BackupStats backupStats) {
        super(sourceId, targetId, target, backupStats);
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }
}
