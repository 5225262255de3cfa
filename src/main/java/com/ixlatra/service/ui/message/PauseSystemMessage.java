/*
 * Asks the service to pause all of its work for a number of minutes, sent as one int. The
 * constructors and fromObject set or copy that count without any checks.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.messaging.message.RequestMessage;

/**
 * Pauses the whole service for the given minutes.
 */
public class PauseSystemMessage extends RequestMessage implements IServiceMessage {

    private static final long serialVersionUID = -7243155960377541819L;

    private int minutes;

    public PauseSystemMessage() {
    }

    public PauseSystemMessage(int minutes) {
        // A zero or negative count is not rejected here, and the receiver decides how to treat it.
        this.minutes = minutes;
    }

    public int getMinutes() {
        return minutes;
    }

    @Override
    public void fromObject(Object o) {
        final PauseSystemMessage msg = (PauseSystemMessage) o;
        this.minutes = msg.minutes;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public String toString() {
        final StringBuilder buffer = new StringBuilder(super.toString());
        buffer.append("[ ");
        buffer.append("minutes=").append(minutes);
        buffer.append(" ]");
        return buffer.toString();
    }
}
