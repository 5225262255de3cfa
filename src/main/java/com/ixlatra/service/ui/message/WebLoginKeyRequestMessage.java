/*
 * Carries no fields, so fromObject has nothing to copy and only the type and the base request
 * fields travel.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.messaging.message.RequestMessage;

/**
 * Asks for a one-time key that logs the user in to the website; the answer is a
 * WebLoginKeyResponseMessage.
 */
public class WebLoginKeyRequestMessage extends RequestMessage implements IServiceMessage {

    private static final long serialVersionUID = 1056744411340556682L;

    public WebLoginKeyRequestMessage() {
    }

    @Override
    public void fromObject(Object o) {
    }

    @Override
    public long getRemoteId() {
        // The remote id is this class's serial version uid.
        return serialVersionUID;
    }

}
