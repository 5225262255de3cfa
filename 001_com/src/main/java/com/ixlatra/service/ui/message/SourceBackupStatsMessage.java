package com.ixlatra.service.ui.message;

import com.renrilin.backup.save.BackupStats;

/**
 * The stats of a backup of this computer to a target.
 */
public class SourceBackupStatsMessage extends AbstractServiceResponseMessage {

    private static final long serialVersionUID = -2924759468987900653L;

    private BackupStats backupStats;

    public SourceBackupStatsMessage() {
    }

    public SourceBackupStatsMessage(BackupStats backupStats) {
        this.backupStats = backupStats;
    }

    public BackupStats getBackupStats() {
        return backupStats;
    }

    @Override
    public void fromObject(Object o) {
        super.fromObject(o);
        final SourceBackupStatsMessage msg = (SourceBackupStatsMessage) o;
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
