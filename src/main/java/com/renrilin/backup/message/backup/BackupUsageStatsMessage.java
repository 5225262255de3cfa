/*
 * Source-side message whose byte form is entirely delegated to the BackupUsageStats it holds.
 */
package com.renrilin.backup.message.backup;

import com.renrilin.backup.message.ABackupMessage;
import com.renrilin.backup.message.IBackupSourceMessage;
import com.renrilin.backup.save.BackupUsageStats;

public class BackupUsageStatsMessage extends ABackupMessage implements IBackupSourceMessage {

    private static final long serialVersionUID = -2470035048840051086L;

    private final BackupUsageStats backupUsageStats;

    /**
     * Starts with an empty stats object so that fromBytes has an instance to fill in place.
     */
    public BackupUsageStatsMessage() {
        this.backupUsageStats = new BackupUsageStats();
    }

    public BackupUsageStatsMessage(final BackupUsageStats stats) {
        this.backupUsageStats = stats;
    }

    public BackupUsageStats getBackupUsageStats() {
        return this.backupUsageStats;
    }

    /**
     * Mutates the held stats object in place; with the other constructor, that object is the one
     * the caller passed in.
     */
    public void fromBytes(final byte[] bytes) {
        this.backupUsageStats.fromBytes(bytes);
    }

    public byte[] toBytes() {
        return this.backupUsageStats.toBytes();
    }

    public long getRemoteId() {
        return serialVersionUID;
    }
}
