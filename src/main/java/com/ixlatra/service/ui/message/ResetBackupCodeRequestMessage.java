/*
 * Asks the service for a new backup code. The request carries no data, so fromObject does nothing,
 * and only its type and the id getRemoteId returns set it apart.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.messaging.message.RequestMessage;

/**
 * Makes a new backup code, the code others use to back up to this computer; the answer is a
 * ResetBackupCodeResponseMessage.
 */
public class ResetBackupCodeRequestMessage extends RequestMessage implements IServiceMessage {

    private static final long serialVersionUID = -8650851254850730625L;

    public ResetBackupCodeRequestMessage() {
    }

    @Override
    public void fromObject(Object o) {
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

}
