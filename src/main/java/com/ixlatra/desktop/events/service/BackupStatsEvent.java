/*
 * Immutable event bundling the stats of one backup pair with the two ids that name that pair; all
 * three values are fixed in the constructor and only read back through the getters.
 */
package com.ixlatra.desktop.events.service;

import com.renrilin.backup.save.BackupStats;
import com.renrilin.event.Event;

/**
 * Backup stats of one source and target pair.
 */
public class BackupStatsEvent extends Event {
    private static final long serialVersionUID = -1360468186455232178L;

    private final long targetId;
    private final long sourceId;
    private final BackupStats backupStats;

    /**
     * Target id comes before source id; both are long, so swapping them at a call site would still
     * compile.
     */
    public BackupStatsEvent(final Object source, final long targetId, final long sourceId, final BackupStats backupStats) {
        super(source);
        this.targetId = targetId;
        this.sourceId = sourceId;
        this.backupStats = backupStats;
    }

    public long getTargetId() {
        return targetId;
    }

    public long getSourceId() {
        return sourceId;
    }

    public BackupStats getBackupStats() {
        return backupStats;
    }
}
