/*
 * Holds the source and target ids, the role flag and the backup stats shared by the backup
 * started, stopped and completed messages, set once through the constructor and read through
 * getters. fromObject first lets the parent copy its state, then copies these four fields from
 * another instance; toString appends them after the parent's text.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.backup.save.BackupStats;

/**
 * Base of the messages that a backup started, stopped or completed. target tells whether this
 * computer is the target (receives the backup) or the source; the stats are those at that moment.
 * Each subclass keeps its own serialVersionUID and remote id.
 */
public abstract class AbstractBackupEventMessage extends AbstractServiceResponseMessage {

    /**
     * Kept for the serialized form of this base class; it defines no getRemoteId, so each subclass
     * reports its own value as the remote id.
     */
    private static final long serialVersionUID = -1427093364412869530L;

    private long sourceId;
    private long targetId;
    private boolean target;
    private BackupStats backupStats;

    /**
     * Leaves both ids at 0 and the stats null until fromObject fills them.
     */
    protected AbstractBackupEventMessage() {
    }

    protected AbstractBackupEventMessage(long sourceId, long targetId, boolean target, BackupStats backupStats) {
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
        // The cast throws ClassCastException when o is not a backup event message; the stats
        // object is shared by reference, not copied.
        final AbstractBackupEventMessage msg = (AbstractBackupEventMessage) o;
        this.sourceId = msg.sourceId;
        this.targetId = msg.targetId;
        this.target = msg.target;
        this.backupStats = msg.backupStats;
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
