/*
 * A source message with no fields of its own, so its class alone marks the request; getRemoteId
 * reuses the serialVersionUID constant as its id.
 */
package com.renrilin.backup.message.manifest;

import com.renrilin.backup.message.ABackupMessage;
import com.renrilin.backup.message.IBackupSourceMessage;

/**
 * Triggers migration of manifest files.
 */
public final class MigrateManifestMessage extends ABackupMessage implements IBackupSourceMessage {

    private static final long serialVersionUID = -4146624251266866002L;

    public MigrateManifestMessage() {

    }

    public long getRemoteId() {
        return -4146624251266866002L;
    }

}
