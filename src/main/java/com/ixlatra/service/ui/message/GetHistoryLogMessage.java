/*
 * Request with no fields; fromObject is empty, and only the class and the serialVersionUID it
 * reports as its remote id identify it.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.messaging.message.RequestMessage;

/**
 * Asks for the history log; the answer is a GetHistoryLogResponseMessage.
 */
public class GetHistoryLogMessage extends RequestMessage implements IServiceMessage {

    private static final long serialVersionUID = 2926855736162728215L;

    public GetHistoryLogMessage() {
    }

    @Override
    public void fromObject(Object o) {
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

}
