/*
 * Carries one boolean result from the target through BooleanMessage, set by the one-argument
 * constructor; getRemoteId reuses the serialVersionUID constant.
 */
package com.renrilin.backup.message.manifest;

import com.renrilin.backup.message.IBackupTargetMessage;
import com.renrilin.messaging.message.BooleanMessage;

/**
 * Returns true if the manifest clear was successful.
 */
public final class ClearManifestResultMessage extends BooleanMessage implements IBackupTargetMessage {
    private static final long serialVersionUID = -8766716143987666202L;

    /**
     * Sets no value of its own, leaving whatever BooleanMessage holds by default.
     */
    public ClearManifestResultMessage() {

    }

    public ClearManifestResultMessage(boolean result) {
        super(result);
    }

    public long getRemoteId() {
        return -8766716143987666202L;
    }

}
