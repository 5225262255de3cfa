package com.renrilin.backup.message.restore;

import com.renrilin.backup.message.IBackupTargetMessage;
import com.renrilin.messaging.message.EmptyMessage;

/**
 * An empty message that notifies the receiver that the restore is not ready yet.
 */
public final class RestoreNotReadyMessage extends EmptyMessage implements IBackupTargetMessage {

    private static final long serialVersionUID = -4768268374905133648L;

    /**
     * The remote id repeats serialVersionUID; keep the two values identical.
     */
    public long getRemoteId() {
        return -4768268374905133648L;
    }

}
