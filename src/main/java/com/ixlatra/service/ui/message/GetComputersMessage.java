/*
 * Request carrying one boolean flag, set by the constructor or copied over by fromObject.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.messaging.message.RequestMessage;

/**
 * Asks for the users, computers and usages of the social network; includeEvents also asks for
 * the connect state events of the computers.
 */
public class GetComputersMessage extends RequestMessage implements IServiceMessage {

    private static final long serialVersionUID = 9040959611036598086L;

    /**
     * False by default, so the no-arg constructor asks without the events.
     */
    private boolean includeEvents;

    public GetComputersMessage() {
    }

    public GetComputersMessage(boolean includeEvents) {
        this.includeEvents = includeEvents;
    }

    @Override
    public void fromObject(Object o) {
        // Copies the flag alone; base fields are not copied here.
        final GetComputersMessage msg = (GetComputersMessage) o;
        this.includeEvents = msg.includeEvents;
    }

    @Override
    public long getRemoteId() {
        // The serialVersionUID serves as the remote id.
        return serialVersionUID;
    }

    @Override
    public String toString() {
        final StringBuilder buffer = new StringBuilder(super.toString());
        buffer.append("[ ");
        buffer.append("includeEvents=").append(includeEvents);
        buffer.append(" ]");
        return buffer.toString();
    }
}
