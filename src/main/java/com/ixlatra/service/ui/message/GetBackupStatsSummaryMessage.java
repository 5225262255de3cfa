/*
 * Request with no payload; fromObject copies nothing, and the serialVersionUID returned by
 * getRemoteId is the only value it supplies.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.messaging.message.RequestMessage;

/**
 * Asks for the backup stats summary; the answer is a BackupStatsSummaryMessage.
 */
public class GetBackupStatsSummaryMessage extends RequestMessage implements IServiceMessage {

    private static final long serialVersionUID = 8162352215940685745L;

    public GetBackupStatsSummaryMessage() {
    }

    @Override
    public void fromObject(Object o) {
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

}
