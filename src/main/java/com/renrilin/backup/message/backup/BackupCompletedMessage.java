/*
 * Source-side message that declares no fields and identifies itself by returning its
 * serialVersionUID as its remote id.
 */
package com.renrilin.backup.message.backup;

import com.renrilin.backup.message.ABackupMessage;
import com.renrilin.backup.message.IBackupSourceMessage;

public final class BackupCompletedMessage extends ABackupMessage implements IBackupSourceMessage {

    static final long serialVersionUID = 4563599615956695344L;

    public BackupCompletedMessage() {
    }

    public long getRemoteId() {
        return serialVersionUID;
    }
}
