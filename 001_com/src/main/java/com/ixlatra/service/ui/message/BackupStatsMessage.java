package com.ixlatra.service.ui.message;

import com.renrilin.backup.save.BackupStats;

/**
 * The stats of a backup to this computer (or of all when asked so, one message each).
 */
public class BackupStatsMessage extends AbstractServiceResponseMessage {

    private static final long serialVersionUID = -2187306119081353494L;

    private BackupStats backupStats;

    public BackupStatsMessage() {
    }

    public BackupStatsMessage(BackupStats backupStats) {
        this.backupStats = backupStats;
    }

    public BackupStats getBackupStats() {
        return backupStats;
    }

    @Override
    public void fromObject(Object o) {
        super.fromObject(o);
        final BackupStatsMessage msg = (BackupStatsMessage) o;
        this.backupStats = msg.backupStats;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public String toString() {
        final StringBuilder buffer = new StringBuilder(super.toString());
        buffer.append("[ ");
        buffer.append("backupStats=").append(backupStats);
        buffer.append(" ]");
        return buffer.toString();
    }
}
