/*
 * Wraps an ArchiveMaintenanceStats object from the target in an ObjectMessage and hands it back
 * through a typed getter.
 */
package com.renrilin.backup.message.manifest;

import com.renrilin.backup.manifest.maintenance.ArchiveMaintenanceStats;
import com.renrilin.backup.message.IBackupTargetMessage;
import com.renrilin.messaging.message.ObjectMessage;

/**
 * An archive maintenance message from target wrapping a stats object.
 */
public final class ArchiveMaintenanceMessage extends ObjectMessage implements IBackupTargetMessage {
    private static final long serialVersionUID = 8386784096216297266L;

    public ArchiveMaintenanceMessage() {

    }

    public ArchiveMaintenanceMessage(ArchiveMaintenanceStats stats) {
        super(stats);
    }

    /**
     * Casts whatever object the ObjectMessage holds, so a wrapped object of any other type throws
     * ClassCastException here.
     */
    public ArchiveMaintenanceStats getMaintenanceStats() {
        return (ArchiveMaintenanceStats) super.getObject();
    }

    /**
     * Returns the same constant as serialVersionUID.
     */
    public long getRemoteId() {
        return 8386784096216297266L;
    }

}
