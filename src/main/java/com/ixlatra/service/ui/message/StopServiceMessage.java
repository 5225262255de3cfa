/*
 * A request with no payload, so only its type and the base request fields travel.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.messaging.message.RequestMessage;

/**
 * Stops the service.
 */
public class StopServiceMessage extends RequestMessage implements IServiceMessage {

    private static final long serialVersionUID = 5117910902246571667L;

    public StopServiceMessage() {
    }

    /**
     * There is nothing to copy, since the class has no fields.
     */
    @Override
    public void fromObject(Object o) {
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

}
