/*
 * Source-side message that adds nothing to ASecureFileVersionMessage except its remote id.
 */
package com.renrilin.backup.message.backup;

import com.renrilin.backup.manifest.SecureFileVersion;
import com.renrilin.backup.message.ASecureFileVersionMessage;
import com.renrilin.backup.message.IBackupSourceMessage;

/**
 * Signals the delete of a backed up file version.
 */
public final class DeleteBackupFileMessage extends ASecureFileVersionMessage implements IBackupSourceMessage {

    private static final long serialVersionUID = 3436743136896052049L;

    public DeleteBackupFileMessage() {
    }

    public DeleteBackupFileMessage(final SecureFileVersion fileVersion) {
        super(fileVersion);
    }

    /**
     * Returns this class's serialVersionUID, the same convention its sibling messages use for
     * their remote ids.
     */
    public long getRemoteId() {
        return serialVersionUID;
    }
}
