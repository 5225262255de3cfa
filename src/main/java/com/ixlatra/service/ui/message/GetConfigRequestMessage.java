/*
 * Request with no fields; fromObject is empty, and the message is told apart only by its class and
 * the serialVersionUID it returns as its remote id.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.messaging.message.RequestMessage;

/**
 * Asks for the service config; the answer is a GetConfigResponseMessage.
 */
public class GetConfigRequestMessage extends RequestMessage implements IServiceMessage {

    private static final long serialVersionUID = 2195121953615914102L;

    public GetConfigRequestMessage() {
    }

    @Override
    public void fromObject(Object o) {
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

}
