/*
 * Carries one backup stats object for its subclasses: the constructor sets it, getBackupStats
 * reads it, fromObject copies it from another instance after the parent's own copy, and toString
 * appends it to the parent's text.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.backup.save.BackupStats;

/**
 * Base of the messages that carry the stats of one backup (to this computer or of this computer to
 * a target). Each subclass keeps its own serialVersionUID and remote id.
 */
public abstract class AbstractBackupStatsMessage extends AbstractServiceResponseMessage {

    private static final long serialVersionUID = -6305522581830166027L;

    private BackupStats backupStats;

    /**
     * Leaves the stats null until fromObject copies them in.
     */
    protected AbstractBackupStatsMessage() {
    }

    protected AbstractBackupStatsMessage(BackupStats backupStats) {
        this.backupStats = backupStats;
    }

    public BackupStats getBackupStats() {
        return backupStats;
    }

    @Override
    public void fromObject(Object o) {
        super.fromObject(o);
        // Throws ClassCastException if o is not a stats message of this family.
        final AbstractBackupStatsMessage msg = (AbstractBackupStatsMessage) o;
        this.backupStats = msg.backupStats;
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
