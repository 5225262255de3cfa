/*
 * Ping request carrying an optional text. fromObject copies that text from a received copy, and
 * the receiver reads it back through getMessage.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.messaging.message.RequestMessage;

import java.util.logging.Logger;

public class PingRequestMessage extends RequestMessage implements IServiceMessage {

    private static final Logger log = Logger.getLogger(PingRequestMessage.class.getName());

    private static final long serialVersionUID = -7210137290833988695L;

    private String message;

    public PingRequestMessage() {
    }

    public PingRequestMessage(String message) {
        // The text may be null; the no-argument constructor also leaves it null.
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public void fromObject(Object o) {
        PingRequestMessage msg = (PingRequestMessage) o;
        // Only the text is copied; any fields of the parent class are left to the parent.
        message = msg.message;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }
}
