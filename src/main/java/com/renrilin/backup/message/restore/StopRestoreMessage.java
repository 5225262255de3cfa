/*
 * Stop instruction to the restore sender with no payload. It adds to the base message only a
 * remote identifier equal to its serialVersionUID.
 */
package com.renrilin.backup.message.restore;

import com.renrilin.backup.message.ABackupMessage;
import com.renrilin.backup.message.IBackupSourceMessage;

/**
 * Instructs the restore sender to stop restore operations
 */
public final class StopRestoreMessage extends ABackupMessage implements IBackupSourceMessage {

    private static final long serialVersionUID = 8730532497281473254L;

    public long getRemoteId() {
        return 8730532497281473254L;
    }

}
