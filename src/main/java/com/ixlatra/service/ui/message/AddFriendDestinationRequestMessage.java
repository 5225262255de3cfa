/*
 * Request carrying a single offer code string; fromObject copies only that field, with no parent
 * call, and toString appends it unmasked after RequestMessage's text.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.messaging.message.RequestMessage;

/**
 * Uses the destination a friend offers with the given offer code; the answer is an
 * AddFriendDestinationResponseMessage.
 */
public class AddFriendDestinationRequestMessage extends RequestMessage implements IServiceMessage {

    private static final long serialVersionUID = -5771239663982206695L;

    private String code;

    /**
     * Leaves code null, which getCode returns until fromObject copies a code in.
     */
    public AddFriendDestinationRequestMessage() {
    }

    public AddFriendDestinationRequestMessage(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    @Override
    public void fromObject(Object o) {
        // Throws ClassCastException when o is not this message type.
        final AddFriendDestinationRequestMessage msg = (AddFriendDestinationRequestMessage) o;
        this.code = msg.code;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public String toString() {
        final StringBuilder buffer = new StringBuilder(super.toString());
        buffer.append("[ ");
        buffer.append("code=").append(code);
        buffer.append(" ]");
        return buffer.toString();
    }
}
