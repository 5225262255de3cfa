package com.ixlatra.service.ui.message;

import com.renrilin.backup.save.BackupStats;

/**
 * A backup started. target tells whether this computer is the target (receives the backup) or the
 * source; the stats are those at that moment.
 */
public class BackupStartedMessage extends AbstractServiceResponseMessage {

    private static final long serialVersionUID = 7653637806208725512L;

    private long sourceId;
    private long targetId;
    private boolean target;
    private BackupStats backupStats;

    public BackupStartedMessage() {
    }

    public BackupStartedMessage(long sourceId, long targetId, boolean target, BackupStats backupStats) {
        this.sourceId = sourceId;
        this.targetId = targetId;
        this.target = target;
        this.backupStats = backupStats;
    }

    public long getSourceId() {
        return sourceId;
    }

    public long getTargetId() {
        return targetId;
    }

    public boolean isTarget() {
        return target;
    }

    public BackupStats getBackupStats() {
        return backupStats;
    }

    @Override
    public void fromObject(Object o) {
        super.fromObject(o);
        final BackupStartedMessage msg = (BackupStartedMessage) o;
        this.sourceId = msg.sourceId;
        this.targetId = msg.targetId;
        this.target = msg.target;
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
        buffer.append("sourceId=").append(sourceId);
        buffer.append(", targetId=").append(targetId);
        buffer.append(", target=").append(target);
        buffer.append(", backupStats=").append(backupStats);
        buffer.append(" ]");
        return buffer.toString();
    }
}
