package com.renrilin.backup.message.restore;

import com.renrilin.backup.message.ABackupMessage;
import com.renrilin.backup.message.IBackupTargetMessage;

/**
 * Notifies the restore receiver that the restore has started.
 */
public final class RestoreStartedMessage extends ABackupMessage implements IBackupTargetMessage {

    static final long serialVersionUID = 5963529869148889501L;

    /**
     * The remote id repeats serialVersionUID; keep both values identical.
     */
    public long getRemoteId() {
      return 5963529869148889501L;
    }
}
