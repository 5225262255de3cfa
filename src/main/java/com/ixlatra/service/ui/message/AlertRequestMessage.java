/*
 * Request with no payload: fromObject has nothing to copy, and the remote id is this class's
 * serialVersionUID.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.messaging.message.RequestMessage;

/**
 * Asks for the alerts; the answer is an AlertListMessage.
 */
public class AlertRequestMessage extends RequestMessage implements IServiceMessage {

    private static final long serialVersionUID = -6299435907136155603L;

    public AlertRequestMessage() {
    }

    /**
     * Left empty because the class declares no fields to copy.
     */
    @Override
    public void fromObject(Object o) {
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

}
