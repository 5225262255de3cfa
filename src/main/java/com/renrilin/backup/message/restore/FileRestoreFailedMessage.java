/*
 * Carries the secure file version whose restore failed, which is handed to the base class. It adds
 * no fields of its own, only a fixed remote identifier.
 */
package com.renrilin.backup.message.restore;

import com.renrilin.backup.manifest.SecureFileVersion;
import com.renrilin.backup.message.ASecureFileVersionMessage;
import com.renrilin.backup.message.IBackupTargetMessage;

/**
 * Represents a failed restore operation.
 */
public final class FileRestoreFailedMessage extends ASecureFileVersionMessage implements IBackupTargetMessage {

    private static final long serialVersionUID = -6246527093498409199L;

    public FileRestoreFailedMessage() {
    }

    public FileRestoreFailedMessage(SecureFileVersion fileVersion) {
        super(fileVersion);
    }

    /**
     * Returns the same constant as serialVersionUID.
     */
    public long getRemoteId() {
        return -6246527093498409199L;
    }

}
