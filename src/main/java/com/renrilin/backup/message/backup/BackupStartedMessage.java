package com.renrilin.backup.message.backup;

import com.renrilin.backup.message.ABackupMessage;
import com.renrilin.backup.message.IBackupSourceMessage;

/**
 * Signals to a target endpoint that backup services have started.
 */
public final class BackupStartedMessage extends ABackupMessage implements IBackupSourceMessage {

    static final long serialVersionUID = 946762340259649412L;

    public BackupStartedMessage() {
    }

    /**
     * The id is this class's serialVersionUID, so changing that constant changes the id.
     */
    public long getRemoteId() {
        return serialVersionUID;
    }
}
