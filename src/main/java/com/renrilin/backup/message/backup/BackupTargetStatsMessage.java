package com.renrilin.backup.message.backup;

import com.renrilin.backup.message.IBackupTargetMessage;
import com.renrilin.backup.save.BackupStats;

/**
 * Stats generated on the target endpoint of a backup, sent to the source endpoint.
 */
public final class BackupTargetStatsMessage extends ABackupStatsMessage implements IBackupTargetMessage {

    private static final long serialVersionUID = 3240153980262793156L;

    public BackupTargetStatsMessage() {
        super();
    }

    public BackupTargetStatsMessage(final BackupStats backupStats) {
        super(backupStats);
    }

    /**
     * The id is this class's serialVersionUID; the payload layout comes from ABackupStatsMessage.
     */
    public long getRemoteId() {
        return serialVersionUID;
    }
}
