/*
 * Request carrying the guid of one computer; fromObject copies it with no parent call, and
 * toString appends it.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.messaging.message.RequestMessage;

/**
 * Asks the service to connect to the computer now.
 */
public class ComputerConnectRequestMessage extends RequestMessage implements IServiceMessage {

    private static final long serialVersionUID = 3774873846001713212L;

    /**
     * A primitive long, so the no-argument constructor leaves it 0 rather than null until
     * fromObject copies a guid in.
     */
    private long guid;

    public ComputerConnectRequestMessage() {
    }

    public ComputerConnectRequestMessage(long guid) {
        this.guid = guid;
    }

    public long getGuid() {
        return guid;
    }

    @Override
    public void fromObject(Object o) {
        final ComputerConnectRequestMessage msg = (ComputerConnectRequestMessage) o;
        this.guid = msg.guid;
    }

    @Override
    public long getRemoteId() {
        // Returns the serialVersionUID, which therefore also identifies this message type.
        return serialVersionUID;
    }

    @Override
    public String toString() {
        final StringBuilder buffer = new StringBuilder(super.toString());
        buffer.append("[ ");
        buffer.append("guid=").append(guid);
        buffer.append(" ]");
        return buffer.toString();
    }
}
