/*
 * Wraps an OutOfSpaceStats object from the target in an ObjectMessage and returns it through a
 * typed getter.
 */
package com.renrilin.backup.message.manifest;

import com.renrilin.backup.manifest.OutOfSpaceStats;
import com.renrilin.backup.message.IBackupTargetMessage;
import com.renrilin.messaging.message.ObjectMessage;

/**
 * Message from the target carrying out-of-space stats for the archive.
 */
public final class OutOfSpaceMessage extends ObjectMessage implements IBackupTargetMessage {
    private static final long serialVersionUID = 2695568593394545834L;

    public OutOfSpaceMessage() {

    }

    public OutOfSpaceMessage(OutOfSpaceStats stats) {
        super(stats);
    }

    /**
     * A stored object of any other type makes this cast throw ClassCastException.
     */
    public OutOfSpaceStats getOutOfSpaceStats() {
        return (OutOfSpaceStats) super.getObject();
    }

    /**
     * Same value as serialVersionUID.
     */
    public long getRemoteId() {
        return 2695568593394545834L;
    }
}
