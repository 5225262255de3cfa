/*
 * Request with no fields at all, so fromObject is empty and only its class and remote id carry
 * meaning.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.messaging.message.RequestMessage;

/**
 * The client is closing its connection.
 */
public class ExitingMessage extends RequestMessage implements IServiceMessage {

    private static final long serialVersionUID = 7702653670716544781L;

    public ExitingMessage() {
    }

    @Override
    public void fromObject(Object o) {
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

}
