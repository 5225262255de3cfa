/*
 * A source message with no fields of its own, so its class alone identifies it; getRemoteId
 * returns the same constant as serialVersionUID.
 */
package com.renrilin.backup.message.manifest;

import com.renrilin.backup.message.ABackupMessage;
import com.renrilin.backup.message.IBackupSourceMessage;

/**
 * A clear manifest message from source.
 */
public final class ClearManifestMessage extends ABackupMessage implements IBackupSourceMessage {
    private static final long serialVersionUID = 4369667040391839319L;

    public ClearManifestMessage() {

    }

    public long getRemoteId() {
        return 4369667040391839319L;
    }
}
