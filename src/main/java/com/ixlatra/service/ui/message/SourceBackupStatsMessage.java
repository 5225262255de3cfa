/*
 * Wraps a BackupStats object for sending; all stats handling sits in AbstractBackupStatsMessage,
 * and this class only fixes the remote id.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.backup.save.BackupStats;

/**
 * The stats of a backup of this computer to a target.
 */
public class SourceBackupStatsMessage extends AbstractBackupStatsMessage {

    private static final long serialVersionUID = -2924759468987900653L;

    public SourceBackupStatsMessage() {
    }

    public SourceBackupStatsMessage(BackupStats backupStats) {
        // The stats object is handed to the base class unchanged.
        super(backupStats);
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }
}
