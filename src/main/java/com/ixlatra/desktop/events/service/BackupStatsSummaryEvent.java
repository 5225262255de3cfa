/*
 * Immutable event wrapping one BackupStatsSummary, set at construction and returned unchanged by
 * the getter, alongside the sender kept as the event source.
 */
package com.ixlatra.desktop.events.service;

import com.ixlatra.service.backup.BackupStatsSummary;
import com.renrilin.event.Event;

/**
 * The summary of all backup stats.
 */
public class BackupStatsSummaryEvent extends Event {
    private static final long serialVersionUID = 8840361357950137361L;

    private final BackupStatsSummary backupStatsSummary;

    public BackupStatsSummaryEvent(final Object source, final BackupStatsSummary backupStatsSummary) {
        super(source);
        this.backupStatsSummary = backupStatsSummary;
    }

    public BackupStatsSummary getBackupStatsSummary() {
        return backupStatsSummary;
    }
}
