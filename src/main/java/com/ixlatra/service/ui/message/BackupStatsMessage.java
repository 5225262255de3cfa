/*
 * Concrete stats message adding no fields; AbstractBackupStatsMessage stores and copies the stats,
 * and this class gives its own serialVersionUID as the remote id.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.backup.save.BackupStats;

/**
 * The stats of a backup to this computer (or of all when asked so, one message each).
 */
public class BackupStatsMessage extends AbstractBackupStatsMessage {

    private static final long serialVersionUID = -2187306119081353494L;

    public BackupStatsMessage() {
    }

    public BackupStatsMessage(BackupStats backupStats) {
        super(backupStats);
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }
}
